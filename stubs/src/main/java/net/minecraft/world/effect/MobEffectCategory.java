// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory (host class; not the real source).
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
