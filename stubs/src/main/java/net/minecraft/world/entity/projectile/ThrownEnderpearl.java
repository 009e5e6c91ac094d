// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownEnderpearl (host class; not the real source).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An ender pearl: where it lands its thrower arrives, taking 5 fall damage; then it is gone. */
public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }

    public ThrownEnderpearl(Level level, LivingEntity owner) {
        this(EntityType.ENDER_PEARL, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }

    @Override
    protected void onHit(HitResult hit) {
        if (m_9236_().f_46443_) return;
        Entity owner = getOwner();
        if (owner != null && owner.isAlive() && owner.m_9236_() == m_9236_()) {
            Vec3 at = hit.m_82450_();
            owner.teleportTo(at.f_82479_, at.f_82480_, at.f_82481_);
            owner.f_19789_ = 0.0F;
            owner.hurt(m_269291_().m_268989_(), 5.0F);
        }
        discard();
    }
}
