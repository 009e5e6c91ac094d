/*
 * Gives each invader its own escape-pearl state. tick tracks how long the invader has been in a
 * hazard or stuck in pursuit, then searches ring points for a landing that safe accepts and flight
 * can reach, and throws a ThrownEnderpearl marked in its persistent data. impact, called from the
 * projectile-impact event, intercepts that marked pearl on the server, teleports the owner only
 * onto a safe top face, and always discards the pearl. safe is shared by the search, the arc check
 * and the impact, so a landing is validated both when it is chosen and when the pearl arrives.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Escape pearls for invaders: when an invader stays in a hazard or fails to
 * close in on its target for too long, it throws a marked ender pearl at a
 * safe nearby landing spot and is teleported there on impact.
 */
public final class InvaderPearls {
    private static final String MARK = "bks_invaders_escape_pearl";
    private static final int STUCK_TICKS = 160;

    /**
     * ready is the cooldown tick and inspectAt throttles searches. The two -Since fields hold the
     * tick a condition began, or -1 when it is not active, and best is the closest pursuit
     * distance since blockedSince was last reset.
     */
    private int ready, hazardSince = -1, blockedSince = -1, inspectAt;
    private double best = Double.MAX_VALUE;
    private UUID targetId;

    public boolean tick(InvaderEntity self, Body body,
                        LivingEntity target, boolean approaching, int now) {
        // target must be non-null. Switching targets restarts both timers so stuck time never
        // carries over from a previous chase.
        if (!target.m_20148_().equals(targetId)) {
            targetId = target.m_20148_();
            hazardSince = -1;
            blockedSince = -1;
            best = Double.MAX_VALUE;
        }
        boolean hazard = self.m_20077_() || (self.m_5842_()
                && self.m_20146_() < 80)
                || BlockPos.m_121921_(self.m_20191_()).anyMatch(p ->
                        self.m_9236_().m_8055_(p).m_60713_(Blocks.f_50033_)
                        || self.m_9236_().m_8055_(p).m_60713_(Blocks.f_152499_));
        // The start tick is kept while the hazard persists. For example, a hazard starting at tick
        // 100 allows a throw from tick 120 onwards, and any tick without the hazard resets it to
        // -1.
        hazardSince = hazard ? (hazardSince < 0 ? now : hazardSince) : -1;

        // Pursuit counts as blocked until the distance improves by a block.
        double distance = self.m_20270_(target);
        boolean pursuing = approaching && distance > 2.0
                && (distance > 5.0 || !self.m_142582_(target) || self.f_19862_);
        if (!pursuing) {
            blockedSince = -1;
            best = Double.MAX_VALUE;
        } else if (blockedSince < 0 || distance < best - 1.0) {
            blockedSince = now;
            best = distance;
        }
        // Timers are still updated above even when these gates block a throw, so elapsed time
        // keeps accruing during cooldowns and actions.
        if (now < ready || now < inspectAt || self.inColosseum()
                || self.m_9236_() != target.m_9236_()
                || self.m_20159_() || body.staggered() || body.charging()
                || body.inAction() || self.m_6117_()) return false;
        if (!((hazardSince >= 0 && now - hazardSince >= 20)
                || (blockedSince >= 0
                && now - blockedSince >= STUCK_TICKS))) return false;

        // Set before the search, so a failed search, including a refused spawn, waits 20 ticks
        // before scanning again.
        inspectAt = now + 20;
        // A hazard searches a ring of radius 6 around the invader, a blocked
        // pursuit a ring of radius 4 around the target.
        Vec3 centre = hazard ? self.m_20182_() : target.m_20182_();
        // Only a blocked pursuit can fail this check, because a hazard centres on the invader
        // itself.
        if (centre.m_82557_(self.m_20182_()) > 1024.0) return false;
        // There are 16 directions 22.5° apart, each trying heights from +3 down to −4, giving up
        // to 128 candidates. The first candidate that is both safe and reachable wins, so higher
        // spots and earlier angles are preferred.
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * (i / 16.0);
            double radius = hazard ? 6.0 : 4.0;
            BlockPos base = BlockPos.m_274561_(
                    centre.f_82479_ + Math.cos(angle) * radius, centre.f_82480_,
                    centre.f_82481_ + Math.sin(angle) * radius);
            for (int dy = 3; dy >= -4; dy--) {
                Vec3 landing = new Vec3(base.m_123341_() + 0.5,
                        base.m_123342_() + dy, base.m_123343_() + 0.5);
                if (!safe(self, landing)) continue;
                Vec3 start = self.m_146892_().m_82520_(0.0, -0.1, 0.0);
                Vec3 velocity = flight(self, start, landing);
                if (velocity == null) continue;

                ThrownEnderpearl pearl = new ThrownEnderpearl(self.m_9236_(), self);
                pearl.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                pearl.m_20256_(velocity);
                pearl.getPersistentData().m_128379_(MARK, true);
                // A refused spawn returns without setting the cooldown or clearing the timers.
                if (!self.m_9236_().m_7967_(pearl)) return false;
                self.m_6674_(InteractionHand.MAIN_HAND);
                body.stop();
                self.m_9236_().m_5594_(null, self.m_20183_(),
                        SoundEvents.f_11857_, SoundSource.HOSTILE, 1.0f, 1.0f);
                // A throw costs a 400-tick cooldown and clears all pursuit and hazard state.
                ready = now + 400;
                hazardSince = -1;
                blockedSince = -1;
                best = Double.MAX_VALUE;
                self.tally().count("pearl.thrown");
                return true;
            }
        }
        return false;
    }

    /** Solves a pearl launch velocity for each flight time, simulates the
     *  arc with drag and gravity, and returns the first one that lands on
     *  the safe top face of a block near the landing point. */
    static Vec3 flight(InvaderEntity self, Vec3 start, Vec3 landing) {
        for (int duration : new int[] {16, 24, 32}) {
            // With v' = 0.99v − 0.03 each tick, the displacement after d ticks is v0·S − 3(d − S),
            // where S = (1 − 0.99^d)/0.01. Solving gives this vector. For d = 16, S ≈ 14.85, so 8
            // blocks level needs about 0.54 horizontal and (0 + 3.45)/14.85 ≈ 0.23 vertical.
            double sum = (1.0 - Math.pow(0.99, duration)) / 0.01;
            Vec3 delta = landing.m_82520_(0.0, -0.1, 0.0).m_82546_(start);
            Vec3 initial = new Vec3(delta.f_82479_ / sum,
                    (delta.f_82480_ + 3.0 * (duration - sum)) / sum,
                    delta.f_82481_ / sum);
            // Arcs that would need a launch speed above 1.5 are skipped, so short flight times
            // fail for far landings and longer durations get a try.
            if (initial.m_82553_() > 1.5) continue;

            Vec3 p = start, v = initial;
            // The arc is stepped with the same drag and gravity used in the solve, plus 3 spare
            // ticks. It aborts at unloaded chunks, at entities, or at any surface other than the
            // intended top face.
            for (int t = 0; t < duration + 3; t++) {
                Vec3 next = p.m_82549_(v);
                if (!self.m_9236_().m_46805_(BlockPos.m_274446_(next))) break;
                // Give up on this arc if any pickable entity lies in its path.
                boolean entityInArc = false;
                for (Entity entity : self.m_9236_().m_6249_(self,
                        new AABB(p, next).m_82400_(0.3),
                        e -> !e.m_5833_() && e.m_6087_())) {
                    AABB bounds = entity.m_20191_().m_82400_(0.3);
                    if (bounds.m_82390_(p) || bounds.m_82371_(p, next).isPresent()) {
                        entityInArc = true;
                        break;
                    }
                }
                if (entityInArc) break;
                BlockHitResult hit = self.m_9236_().m_45547_(new ClipContext(
                        p, next, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, self));
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    p = next;
                    v = v.m_82490_(0.99).m_82520_(0.0, -0.03, 0.0);
                } else {
                    if (hit.m_82434_() == Direction.UP
                            && hit.m_82450_().m_82557_(landing) < 1.0
                            && safe(self, hit.m_82450_().m_82520_(0, .01, 0)))
                        return initial;
                    break;
                }
            }
        }
        return null;
    }

    static boolean safe(InvaderEntity self, Vec3 p) {
        Level level = self.m_9236_();
        // The feet block must be loaded, pass the world-border check, and stand on a floor whose
        // top face is sturdy.
        BlockPos feet = BlockPos.m_274446_(p), floor = feet.m_7495_();
        if (!level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)
                || !level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return false;
        AABB box = self.m_20191_().m_82383_(p.m_82546_(self.m_20182_()));
        // Scans a 3×3 column from the floor up to two blocks above the feet, 36 positions in all.
        // Any unloaded block, fluid or listed block rejects the spot.
        for (BlockPos b : BlockPos.m_121940_(floor.m_7918_(-1, 0, -1),
                feet.m_6630_(2).m_7918_(1, 0, 1))) {
            if (!level.m_46805_(b)) return false;
            BlockState s = level.m_8055_(b);
            if (!level.m_6425_(b).m_76178_()
                    || s.m_60713_(Blocks.f_50033_)
                    || s.m_60713_(Blocks.f_50083_)
                    || s.m_60713_(Blocks.f_50084_)
                    || s.m_60713_(Blocks.f_50128_)
                    || s.m_60713_(Blocks.f_50450_)
                    || s.m_60713_(Blocks.f_50683_)
                    || s.m_60713_(Blocks.f_50684_)
                    || s.m_60713_(Blocks.f_152499_)
                    || s.m_60713_(Blocks.f_50685_))
                return false;
        }
        // The invader's own box, shifted to p, must also be free of collisions.
        return level.m_45756_(self, box);
    }

    public static boolean impact(Projectile projectile, HitResult hit) {
        if (!(projectile instanceof ThrownEnderpearl)
                || !projectile.getPersistentData().m_128471_(MARK)) return false;
        // On the client, the marked pearl is left to the normal impact handling and is not
        // discarded.
        if (projectile.m_9236_().m_5776_()) return false;
        if (projectile.m_19749_() instanceof InvaderEntity self && self.m_6084_()
                && self.m_9236_() == projectile.m_9236_()
                && hit instanceof BlockHitResult block
                && block.m_82434_() == Direction.UP) {
            // The point is lifted 0.01 above the hit so it lies in the block above the surface,
            // matching the offset used in flight.
            Vec3 p = hit.m_82450_().m_82520_(0.0, 0.01, 0.0);
            if (safe(self, p)) {
                self.m_21573_().m_26573_();
                self.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
                self.f_19789_ = 0.0f;
                self.m_20256_(Vec3.f_82478_);
                self.m_6469_(self.m_269291_().m_268989_(), 5.0f);
                self.m_9236_().m_5594_(null, self.m_20183_(),
                        SoundEvents.f_11852_, SoundSource.HOSTILE, 1.0f, 1.0f);
                self.tally().count("pearl.landed");
            } else {
                self.tally().count("pearl.unsafe_impact");
            }
        }
        // Every marked pearl on the server is discarded and reported as handled, whether or not a
        // teleport happened.
        projectile.m_146870_();
        return true;
    }
}
