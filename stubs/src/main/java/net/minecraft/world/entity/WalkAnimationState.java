// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState (host class; not the real source).
package net.minecraft.world.entity;

/** How fast a living entity's legs swing: eases toward its walking speed each tick. */
public class WalkAnimationState {
    private float speed, position;

    public void update(float target) {
        speed += (target - speed) * 0.4F;
        position += speed;
    }

    public float m_267731_() { return speed; }
    public float position() { return position; }
}
