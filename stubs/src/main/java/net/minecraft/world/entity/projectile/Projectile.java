// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile (host class; not the real source).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/**
 * Something thrown or shot: each tick it flies its motion, and the first solid block or pickable
 * entity (never its owner) on the way is its hit; Forge's ProjectileImpactEvent may cancel the
 * hit, else the projectile's own impact runs. Then drag and gravity.
 */
public abstract class Projectile extends Entity {
    @Nullable private UUID ownerId;
    @Nullable private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    @Nullable public Entity m_19749_() {
        if (owner == null && ownerId != null && m_9236_() instanceof ServerLevel server) owner = server.m_8791_(ownerId);
        return owner;
    }
    @Nullable public Entity getOwner() { return m_19749_(); }

    /** shoot: off along a direction at a speed, turned to face it. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        var random = m_217043_();
        dir = dir.m_82520_(random.m_188583_() * 0.0075 * inaccuracy, random.m_188583_() * 0.0075 * inaccuracy, random.m_188583_() * 0.0075 * inaccuracy);
        Vec3 v = dir.m_82490_(speed);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_)));
        setXRot((float) Math.toDegrees(Math.atan2(v.f_82480_, v.m_165925_())));
    }

    protected double gravity() { return 0.03; }
    protected double drag() { return 0.99; }

    @Override
    public void m_8119_() {
        baseTick();
        Vec3 v = getDeltaMovement();
        Vec3 from = position(), to = from.m_82549_(v);
        HitResult hit = findHit(from, to);
        if (hit != null && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            onHit(hit);
            if (isRemoved()) return;
        }
        setPos(to.f_82479_, to.f_82480_, to.f_82481_);
        setDeltaMovement(getDeltaMovement().m_82490_(drag()).m_82520_(0, isNoGravity() ? 0 : -gravity(), 0));
    }

    /** The nearest hit between two points: an entity's box, or a block's collision box. */
    @Nullable
    protected HitResult findHit(Vec3 from, Vec3 to) {
        HitResult best = null;
        double bestDist = Double.MAX_VALUE;
        AABB swept = getBoundingBox().m_82369_(to.m_82546_(from)).m_82400_(1.0);
        Entity own = getOwner();
        // The owner is never hit; in Minecraft a projectile may hit its owner once it has left the
        // owner's box.
        for (Entity e : m_9236_().m_6249_(this, swept, e -> e != own && e.isPickable() && !e.isSpectator() && e.isAlive())) {
            var at = e.getBoundingBox().m_82400_(0.3).m_82371_(from, to);
            if (at.isPresent() && at.get().m_82557_(from) < bestDist) {
                bestDist = at.get().m_82557_(from);
                best = new EntityHitResult(e, at.get());
            }
        }
        double length = from.m_82554_(to);
        int steps = Math.max(1, (int) Math.ceil(length * 4));
        // Blocks are checked only at points a quarter block apart along the path; Minecraft's clip
        // walks every block the segment enters.
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(i / (double) steps));
            if (p.m_82557_(from) >= bestDist) break;
            BlockPos pos = BlockPos.m_274446_(p);
            for (AABB part : m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos).m_83299_()) {
                AABB box = part.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                var at = box.m_82371_(from, to);
                if (at.isEmpty()) continue;
                Vec3 a = at.get();
                Direction face = a.f_82480_ >= box.f_82292_ - 1.0E-6 ? Direction.UP : a.f_82480_ <= box.f_82289_ + 1.0E-6 ? Direction.DOWN
                        : a.f_82479_ <= box.f_82288_ + 1.0E-6 ? Direction.WEST : a.f_82479_ >= box.f_82291_ - 1.0E-6 ? Direction.EAST
                        : a.f_82481_ <= box.f_82290_ + 1.0E-6 ? Direction.NORTH : Direction.SOUTH;
                return new BlockHitResult(a, face, pos, false);
            }
        }
        return best;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entity) onHitEntity(entity);
        else if (hit instanceof BlockHitResult block) onHitBlock(block);
    }

    protected void onHitEntity(EntityHitResult hit) {}
    /**
     * Empty here; Minecraft's version also lets the struck block react through its
     * onProjectileHit.
     */
    protected void onHitBlock(BlockHitResult hit) {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the owner is written; Minecraft also stores whether the projectile has left its
        // owner and whether it has been shot.
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) { ownerId = tag.m_128342_("Owner"); owner = null; }
    }
}
