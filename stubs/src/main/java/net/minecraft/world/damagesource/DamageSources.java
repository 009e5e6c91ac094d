// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (host class; not the real source).
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makers of the common damage sources (a level has one). */
public class DamageSources {
    /**
     * Each call builds a new source, unlike Minecraft, which hands out one shared instance for
     * generic and for fall damage.
     */
    public DamageSource m_269264_() { return new DamageSource(DamageTypes.GENERIC, null, null); }
    public DamageSource m_268989_() { return new DamageSource(DamageTypes.FALL, null, null); }
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource projectile(ResourceKey<DamageType> type, Entity projectile, Entity owner) { return new DamageSource(type, projectile, owner); }
    public DamageSource outOfWorld() { return new DamageSource(DamageTypes.OUT_OF_WORLD, null, null); }
}
