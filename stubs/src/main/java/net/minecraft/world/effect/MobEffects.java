// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (host class; not the real source).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    /** The Bandit King's horn buff (KingReinforcements); registered as minecraft:resistance. */
    public static final MobEffect f_19605_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));

    private static MobEffect register(String id, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(id), effect);
    }
}
