/*
 * Trims the per-tick root motion of an invader's attack. The motion is returned unchanged unless
 * the invader is grounded, is swinging this exact animation as its current non-airborne move, is
 * not staggered, and has a live target before the catch peak. It measures the horizontal direction
 * to the target and the part of the motion along it. The allowed travel is the distance minus the
 * profile's minimum contact gap, which is tightened further when the target is forecast to roll
 * closer. Only the excess inward part is removed, and each clip is counted in the tally.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Limits the forward root motion of a grounded invader's attack up to the move's catch peak, so the
 * attacker never closes in past the minimum contact gap to its target. Only the component of the motion
 * toward the target is removed; everything else passes through unchanged. */
public final class AttackRootMotion {
    private AttackRootMotion() {}

    public static Vec3 clip(LivingEntityPatch<?> patch, AttackAnimation animation, Vec3 movement) {
        if (!(patch.getOriginal() instanceof InvaderEntity self)
                || self.m_9236_().m_5776_() || movement.m_165925_() < 1.0e-12
                || !self.grounded()) return movement;
        Body body = self.body();
        Move move = body.current();
        LivingEntity target = self.m_5448_();
        if (move == null || move.animation.get() != animation || move.role.airborne() || !body.swinging()
                || body.staggered() || target == null || !target.m_6084_()) return movement;
        float peak = move.profile.catchPeak();
        // Past the catch peak, with 1.0e-4 slack, the motion is no longer limited.
        if (!Float.isFinite(peak) || body.elapsed() > peak + 1.0e-4f) return movement;

        double dx = target.m_20185_() - self.m_20185_(), dz = target.m_20189_() - self.m_20189_();
        double distance = Math.hypot(dx, dz);
        // Overlapping positions give no direction, so nothing is removed.
        if (distance < 1.0e-6) return movement;
        double nx = dx / distance, nz = dz / distance;
        // Dot product with the unit direction: for motion (0.3, y, 0.4) and direction (1, 0) the
        // inward part is 0.3. Motion away from or across the target is never clipped.
        double inward = movement.f_82479_ * nx + movement.f_82481_ * nz;
        if (inward <= 0) return movement;

        AABB box = target.m_20191_();
        // The radius is half the larger of the target box's two horizontal extents.
        double radius = Math.max(box.m_82362_(), box.m_82385_()) * 0.5;
        double minimum = move.profile.minimumContactGap(animation, patch, radius,
                box.f_82289_ - self.m_20186_(), box.f_82292_ - self.m_20186_());
        if (!Double.isFinite(minimum)) return movement;
        // Clamped at zero: for a distance of 2.0 and a minimum of 1.4, 0.6 is allowed, so an
        // inward part of 0.8 loses 0.2.
        double allowed = Math.max(0.0, distance - minimum);
        // A rolling target is also checked where it is forecast to be at the catch peak, and the
        // smaller of the two allowances wins.
        boolean forecastClip = false;
        Opponent opponent = self.duelGoal().opp;
        if (opponent.entity == target) {
            // The opponent reading is refreshed at most once per tick.
            if (opponent.readAt != self.f_19797_) opponent.read(self, target, self.f_19797_);
            if (opponent.action == Opponent.Action.ROLL) {
                float speed = animation.getPlaySpeed(patch, animation);
                if (Float.isFinite(speed) && speed > 0) {
                    // The time left to the peak is divided by the play speed, with a floor of 0.05
                    // seconds.
                    float remaining = Math.max(0.05f, (peak - body.elapsed()) / speed);
                    Vec3 future = opponent.positionAt(remaining);
                    double futureMinY = future.f_82480_ + box.f_82289_ - target.m_20186_() - self.m_20186_();
                    double futureMinimum = move.profile.minimumContactGap(animation, patch, radius,
                            futureMinY, futureMinY + opponent.bodyHeightAt(remaining));
                    if (Double.isFinite(futureMinimum)) {
                        // The gap is the forecast position projected onto today's direction, not
                        // its straight-line distance.
                        double futureGap = (future.f_82479_ - self.m_20185_()) * nx
                                + (future.f_82481_ - self.m_20189_()) * nz;
                        if (Double.isFinite(futureGap)) {
                            double futureAllowed = Math.max(0.0, futureGap - futureMinimum);
                            forecastClip = futureAllowed < allowed;
                            allowed = Math.min(allowed, futureAllowed);
                        }
                    }
                }
            }
        }
        if (inward <= allowed) return movement;
        self.tally().count("attack.root_motion_clipped");
        if (forecastClip) self.tally().count("attack.root_motion_forecast_clipped");
        double remove = inward - allowed;
        // Subtracting along the unit direction brings the inward part down to exactly the
        // allowance, and the vertical and sideways parts are untouched.
        return new Vec3(movement.f_82479_ - nx * remove, movement.f_82480_, movement.f_82481_ - nz * remove);
    }
}
