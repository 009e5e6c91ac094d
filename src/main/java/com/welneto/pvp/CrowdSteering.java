package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Steering for an invader working its way to someone while other bodies stand in the lane.
 *
 * <p>A nearby invader or player standing in the walking line is a blocker; the bot detours round it on
 * one side, keeping that side for a while, and tries the other side if that is not safe.  If no way
 * round is safe, the bot waits for a beat instead.
 */
public final class CrowdSteering {
    private List<LivingEntity> nearby = List.of();
    /**
     * These start far in the past so the first call scans and chooses a side at once.
     */
    private int scannedAt = -1073741824;
    /** Which side we went round last time; keeping it stops the bot ping-ponging. */
    private int sideUntil = -1073741824, side = 1;

    /**
     * Forward and strafe inputs that detour round a blocking body, zeros to wait, or null while the way is clear.
     */
    public float[] steer(Body body, float forward, float right) {
        var self = body.self();
        // Input strength is capped at 1; below 0.1 the bot counts as standing still.
        double want = Math.min(1.0, Math.hypot(forward, right));
        if (want < 0.1 || !self.grounded() || body.jump.active() || body.swinging()
                || self.m_20069_() || self.m_20159_()) return null;
        int now = self.f_19797_;
        // Nearby bodies are rescanned at most every 4 ticks, within 2.4 blocks sideways.
        if (now - scannedAt >= 4) {
            var half = self.m_20191_().m_82377_(2.4, 0.2, 2.4);
            nearby = self.m_9236_().m_6443_(LivingEntity.class, half, e ->
                    e != self && (e instanceof InvaderEntity || e instanceof Player) && e.m_6084_() && !e.m_5833_());
            scannedAt = now;
        }
        double heading = Math.toRadians(self.m_146908_());
        // Inputs are turned into a world direction from yaw. At yaw 0, forward 1 and right 0 give
        // (0, 1), toward +z.
        double fx = -Math.sin(heading) * forward + Math.cos(heading) * right;
        double fz = Math.cos(heading) * forward + Math.sin(heading) * right;
        // This is nonzero here, since want is at least 0.1.
        double planar = Math.hypot(fx, fz);
        fx /= planar;
        fz /= planar;
        LivingEntity blocker = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity other : nearby) {
            if (!obstacle(self, other)) continue;
            double dx = other.m_20185_() - self.m_20185_(), dz = other.m_20189_() - self.m_20189_();
            double ahead = dx * fx + dz * fz;            // how far ahead along our line they stand
            double lane = dx * fz - dz * fx;             // which side of our line they stand on
            double clear = (self.m_20205_() + other.m_20205_()) * 0.5D + 0.22D;
            // Blocker window: 0.05 behind to 1.25 ahead, and sideways less than half the two
            // widths plus 0.22. For two 0.6-wide bodies that is 0.82.
            if (ahead <= -0.05D || ahead >= 1.25D || Math.abs(lane) >= clear) continue;
            if (ahead < nearest) { nearest = ahead; blocker = other; }
        }
        if (blocker == null) return null;
        // The side is re-chosen sparingly: flipping every tick goes nowhere.
        if (now >= sideUntil) {
            double lane = (blocker.m_20185_() - self.m_20185_()) * fz - (blocker.m_20189_() - self.m_20189_()) * fx;
            // Steer away from the blocker's side. One nearly dead ahead defaults to side 1.
            side = lane > 0.15D ? -1 : 1;
            sideUntil = now + 20;
        }
        // Up to four tries: the chosen side angled 0.3 forward, then straight sideways, then the
        // same pair on the other side.
        for (int attempt = 0; attempt < 4; attempt++) {
            int tried = attempt < 2 ? side : -side;      // the chosen side first, then round the other way
            double projection = attempt % 2 == 0 ? 0.3D : 0.0D;
            double ox = fx * projection + fz * tried;
            double oz = fz * projection - fx * tried;
            double norm = Math.hypot(ox, oz);
            ox /= norm;
            oz /= norm;
            // The direction is turned back into inputs, scaled by want, so a detour keeps the
            // requested speed.
            float advance = (float) ((-ox * Math.sin(heading) + oz * Math.cos(heading)) * want);
            float strafe = (float) ((ox * Math.cos(heading) + oz * Math.sin(heading)) * want);
            // Only take a detour whose step is safe and whose lane is clear.
            if (!body.safeStep(advance, strafe) || !clear(self, ox, oz)) continue;
            // A working opposite side becomes the remembered side, though sideUntil is not
            // extended.
            side = tried;
            self.tally().count("feet.crowd_detour_ticks");
            return new float[]{advance, strafe};
        }
        self.tally().count("feet.crowd_wait_ticks");
        // Zeros mean wait in place; null would mean the way is clear.
        return new float[]{0.0F, 0.0F};
    }

    /** A live body in the same level, not our target, whose height overlaps ours. */
    private boolean obstacle(InvaderEntity self, LivingEntity other) {
        // The heights must overlap by more than 0.1, so a body standing on or under us does not
        // count.
        return other.m_6084_() && !other.m_5833_() && other != self.m_5448_()
                && other.m_9236_() == self.m_9236_()
                && other.m_20191_().f_82292_ > self.m_20191_().f_82289_ + 0.1D
                && other.m_20191_().f_82289_ < self.m_20191_().f_82292_ - 0.1D;
    }

    /**
     * Is this lane open?  Each probe along it must hit no block, stay inside the world border and not
     * push into another body.
     */
    private boolean clear(InvaderEntity self, double ox, double oz) {
        // Probes are at 0.25, 0.5 and 0.85 blocks along the unit direction.
        for (double ahead : new double[]{0.25D, 0.5D, 0.85D}) {
            AABB box = self.m_20191_().m_82386_(ox * ahead, 0.0D, oz * ahead);
            if (self.m_9236_().m_186434_(self, box).iterator().hasNext()) return false;
            if (!self.m_9236_().m_6857_().m_61935_(box)) return false;
            // Measured centre to centre rather than as box overlap.
            for (LivingEntity other : nearby) {
                if (!obstacle(self, other)) continue;
                double dx = other.m_20185_() - self.m_20185_(), dz = other.m_20189_() - self.m_20189_();
                double clear = (self.m_20205_() + other.m_20205_()) * 0.5D + 0.08D;
                // When already closer than that, only a step that gets closer still is refused.
                double limit = Math.min(clear * clear, dx * dx + dz * dz);
                double bx = dx - ox * ahead, bz = dz - oz * ahead;
                // Example: two 0.6-wide bodies give a clear of 0.68, or 0.4624 squared. At 0.4
                // apart squared, the limit becomes 0.4, so a step must not close in further. The
                // 0.001 lets a step hold distance exactly.
                if (bx * bx + bz * bz < limit - 0.001D) return false;
            }
        }
        return true;
    }
}
