// Stand-in for Minecraft's net.minecraft.world.entity.projectile.SmallFireball (host class; not the real source).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A small fireball: 5 damage and five seconds of fire to what it hits; then gone. */
public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }

    public SmallFireball(Level level, double x, double y, double z, double dx, double dy, double dz) {
        super(EntityType.SMALL_FIREBALL, x, y, z, dx, dy, dz, level);
    }

    @Override
    protected void onHit(HitResult hit) {
        if (m_9236_().f_46443_) return;
        if (hit instanceof EntityHitResult e && e.getEntity().hurt(m_269291_().projectile(DamageTypes.FIREBALL, this, getOwner()), 5.0F))
            e.getEntity().setSecondsOnFire(5);
        discard();
    }
}
