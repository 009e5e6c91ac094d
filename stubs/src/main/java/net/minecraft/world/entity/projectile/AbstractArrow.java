// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow (host class; not the real source).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: it hurts what it hits by its speed times its damage and is gone; in a block it sticks for a minute. */
public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    @Override protected double gravity() { return 0.05; }

    @Override
    public void m_8119_() {
        if (inGround) {
            baseTick();
            if (++life >= 1200) discard();
            return;
        }
        super.m_8119_();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity owner = getOwner();
        // No critical bonus; Minecraft adds a random extra for critical arrows.
        float damage = (float) Math.ceil(Math.min(getDeltaMovement().m_82553_() * baseDamage, Integer.MAX_VALUE));
        hit.getEntity().hurt(m_269291_().projectile(DamageTypes.ARROW, this, owner == null ? this : owner), damage);
        // Discarded even when the hurt fails; Minecraft then bounces the arrow back instead.
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.m_82450_();
        setPos(at.f_82479_, at.f_82480_, at.f_82481_);
        setDeltaMovement(Vec3.f_82478_);
        inGround = true;
    }
}
