// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Snowball (host class; not the real source).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.EntityHitResult;

/** A snowball: a harmless hit, then gone. */
public class Snowball extends Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }

    public Snowball(Level level, double x, double y, double z) {
        this(EntityType.SNOWBALL, level);
        setPos(x, y, z);
    }

    @Override
    protected void onHit(HitResult hit) {
        // Every entity takes 0 damage in this stub, unlike Minecraft, where a blaze takes 3.
        if (hit instanceof EntityHitResult e) e.getEntity().hurt(m_269291_().projectile(DamageTypes.THROWN, this, getOwner()), 0.0F);
        if (!m_9236_().f_46443_) discard();
    }
}
