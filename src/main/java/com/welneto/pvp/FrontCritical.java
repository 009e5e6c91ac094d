/*
 * Lets an invader use an optional add-on's front-critical opener. tick first runs its own gates,
 * then probe looks up three static add-on methods by reflection, and tick calls them in order: get
 * an approach point, ask whether the opener is ready, and finally convert the invader's next
 * input. While a destination exists, the invader steers itself toward it with body.move. Any
 * reflective failure clears the cached methods, and because probed stays true, every later call
 * returns NONE.
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Optional reflective bridge to an add-on's front-critical query.
 *
 * The add-on is looked up once; if it is absent, its signatures differ, or
 * any query fails, {@code NONE} is returned and the caller keeps the
 * ordinary combat loop without converting any input.
 */
public final class FrontCritical {
    /**
     * Set by the first probe and never cleared, so the lookup runs at most once per class load; a
     * failed lookup is never retried.
     */
    private static boolean probed;
    private static Method approach;
    private static Method ready;
    private static Method convertInput;

    /**
     * NONE leaves ordinary combat untouched, AIMING means the invader is in position but not
     * ready, APPROACHING means it stepped toward the destination this tick, and REQUESTED means
     * the add-on received the input.
     */
    public enum Result { NONE, AIMING, APPROACHING, REQUESTED }

    private FrontCritical() {}

    public static Result tick(InvaderEntity self, Body body,
                              LivingEntity target, int now) {
        // Each cheap gate returns NONE before any reflection, so a busy, airborne, staggered or
        // distant invader never reaches the add-on.
        if (target == null || self.skillStance() != 0 || body.staggered()
                || body.charging() || body.inRoll()
                || body.jump.active() || !self.grounded()
                || !body.chainOpen() || body.guard.lockedOut(now)
                || self.m_20280_(target) > 36.0) return Result.NONE;

        Move next = body.nextLight(now, false, false);
        if (next == null) return Result.NONE;
        // Never cross the duel planner's start gate for an optional opener.
        if (body.stamina() < body.priceOf(next, 0)) return Result.NONE;
        // Probing comes after every gate, so the reflective lookup happens on the first fully
        // eligible tick rather than at startup.
        if (!probe()) return Result.NONE;

        try {
            Vec3 destination = (Vec3) approach.invoke(null, self, target);
            if (destination == null) return Result.NONE;

            // Take over movement and facing from navigation while approaching.
            self.m_21573_().m_26573_();
            self.m_6858_(false);
            body.standUp();
            body.guard.lower();
            body.face(target, 60.0F);

            // Boolean.TRUE.equals makes a null result count as not ready instead of throwing on
            // unboxing.
            if (Boolean.TRUE.equals(ready.invoke(null, self, target))) {
                body.stop();
                // Only convert the input once a light attack has actually started.
                if (body.light(now) == null) return Result.NONE;
                convertInput.invoke(null, self);
                self.tally().count("critical.front.basic_requested");
                return Result.REQUESTED;
            }

            if (!body.canMove()) {
                return Result.NONE;
            }
            Vec3 delta = destination.m_82546_(self.m_20182_());
            double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_
                    + delta.f_82481_ * delta.f_82481_);
            float lockLeft = self.duelGoal().opp.lockLeft;
            double walkPerSecond = self.m_21133_(Attributes.f_22279_) * 20.0;
            // Travel time is distance over walking speed per second plus 0.15 s of slack. For
            // example, an attribute of 0.25 gives 5 blocks/s, so 3 blocks needs 0.75 s, and a
            // lockLeft of 0.5 gives up. The 0.1 floor prevents division by zero.
            if (lockLeft > 0.0F && horizontal / Math.max(0.1, walkPerSecond)
                    + 0.15 > lockLeft) return Result.NONE;
            if (horizontal < 0.15) {
                // Too close to normalise the heading without producing NaN.
                body.stop();
                return Result.AIMING;
            }

            double yaw = Math.toRadians(self.m_146908_());
            // These project the unit horizontal direction onto the facing. At yaw 0 with delta (0,
            // 0, 5), forward = 5·cos0/5 = 1 and strafe = 0, so each value stays within −1..1.
            float forward = (float) ((-delta.f_82479_ * Math.sin(yaw)
                    + delta.f_82481_ * Math.cos(yaw)) / horizontal);
            float strafe = (float) ((delta.f_82479_ * Math.cos(yaw)
                    + delta.f_82481_ * Math.sin(yaw)) / horizontal);
            body.move(forward, strafe, Body.Pace.WALK);
            return Result.APPROACHING;
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError error) {
            // Once cleared, probe reports false for the rest of the run because probed is already
            // true.
            approach = ready = null;
            convertInput = null;
            BksInvaders.LOGGER.warn("[invaders] Poise front-critical query "
                    + "unavailable; ordinary combat continues: {}", error.toString());
            return Result.NONE;
        }
    }

    /**
     * Loads the class without initialising it, then caches three public static methods taking
     * living entities; it returns true only when all three resolved with the expected shapes.
     */
    private static boolean probe() {
        if (probed) return approach != null && ready != null
                && convertInput != null;
        probed = true;
        try {
            Class<?> api = Class.forName(
                    "com.epicfightaddon.event.BackstabController",
                    false, FrontCritical.class.getClassLoader());
            approach = api.getMethod("frontCriticalApproach",
                    LivingEntity.class, LivingEntity.class);
            ready = api.getMethod("canFrontCritical",
                    LivingEntity.class, LivingEntity.class);
            convertInput = api.getMethod("tryAttack", LivingEntity.class);
            // A method with a matching name but a different return type would break the casts in
            // tick, so any mismatch discards all three.
            if (approach.getReturnType() != Vec3.class
                    || ready.getReturnType() != boolean.class
                    || convertInput.getReturnType() != void.class) {
                approach = ready = null;
                convertInput = null;
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError unavailable) {
            approach = ready = null;
            convertInput = null;
        }
        return approach != null && ready != null && convertInput != null;
    }
}
