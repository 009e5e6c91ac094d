// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (host class; not the real source).
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

}
