// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl (host class; not the real source).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump asked for during the tick reaches the mob's jumping flag at the end of it. */
public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }

    public void jump() { jump = true; }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
