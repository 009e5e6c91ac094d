// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractHurtingProjectile (host class; not the real source).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A fireball-like projectile: no gravity, slight drag, pushed on by its power each tick. */
public abstract class AbstractHurtingProjectile extends Projectile {
    private Vec3 power = Vec3.f_82478_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z,
            double dx, double dy, double dz, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length != 0.0) power = new Vec3(dx / length * 0.1, dy / length * 0.1, dz / length * 0.1);
    }

    @Override protected double gravity() { return 0.0; }
    /**
     * Fixed at 0.95; Minecraft uses 0.8 while the projectile is in water.
     */
    @Override protected double drag() { return 0.95; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().m_82549_(power));
    }
}
