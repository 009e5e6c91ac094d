/*
 * Predicts where an opponent's body will be a fraction of a second ahead, and walks the invader's
 * own path forward tick by tick. position tries an attack replay first, then a roll replay, and
 * otherwise stretches last tick's horizontal step. Both replays fill the same per-tick position
 * and velocity arrays on the Opponent, so a later call for the same or a shorter horizon returns a
 * stored entry. Every step sends horizontal motion through clip, and vertical motion is never
 * modelled.
 */
package com.welneto.pvp;

import com.welneto.entity.HumanoidSpacing;
import com.welneto.entity.InvaderEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.property.MoveCoordFunctions;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Projection of ordinary and Epic Fight motion a few ticks ahead.
 * Per-tick results are memoized on the {@link Opponent} read.
 */
final class MotionForecast {
    private MotionForecast() {}

    /**
     * Returns the zero vector when there is no entity, and the current position for a non-finite
     * or non-positive horizon. The replays count whole ticks capped at 30, so any horizon past 1.5
     * s gives the same point; the fallback caps at three ticks.
     */
    static Vec3 position(Opponent read, float seconds) {
        LivingEntity entity = read.entity;
        if (entity == null || !Float.isFinite(seconds) || seconds <= 0) {
            return entity == null ? Vec3.f_82478_ : entity.m_20182_();
        }
        Vec3 attacking = attackPosition(read, seconds);
        if (attacking != null) return attacking;
        // The roll replay needs a patch, the action clip and a mobility profile for that clip;
        // without them the fallback below runs.
        if (read.action == Opponent.Action.ROLL && read.patch != null
                && read.actionAnimation != null
                && MobilityBridge.profile(read.actionAnimation.get()) != null) {
            // The epsilon stops a product a hair above a whole number from adding a tick: 0.15 s
            // gives just under 3, which rounds up to 3, and 2 s gives 40, clamped to 30. The cache
            // arrays therefore need at least 31 slots.
            int requested = Math.min(30, (int) Math.ceil(seconds * 20.0f - 1.0e-4f));
            if (read.forecastPositions[requested] != null) return read.forecastPositions[requested];
            StaticAnimation animation = read.actionAnimation.get();
            TransformSheet coordinates = animation.getCoord();
            float entry = animation.getTransitionTime();
            // Remaining roll movement time, capped at 1.5 s; ticks that start after it hold still.
            float duration = Math.min(read.rollMovementLeft(), 1.5f);
            Vec3 position = entity.m_20182_();
            Vec3 velocity = entity.m_20184_();
            AABB box = entity.m_20191_();
            // Animation time is counted from the end of the entry transition and stays at 0 before
            // it.
            float from = Math.max(0.0f, read.elapsed - entry);
            for (int tick = 1; tick <= requested; tick++) {
                // A tick computed earlier is reused: the box is the current box shifted by the
                // stored offset, and from moves to that tick's animation time, so the next new
                // tick carries on from there.
                if (read.forecastPositions[tick] != null) {
                    position = read.forecastPositions[tick];
                    velocity = read.forecastVelocities[tick];
                    box = entity.m_20191_().m_82383_(position.m_82546_(entity.m_20182_()));
                    from = Math.min(animation.getTotalTime(), Math.max(0.0f,
                            read.elapsed + tick * 0.05f - entry));
                    continue;
                }
                // t is the offset from now at the start of this tick. With 0.12 s left, ticks 1 to
                // 3 start at 0, 0.05 and 0.10 with steps 0.05, 0.05 and 0.02, and tick 4 holds.
                float t = (tick - 1) * 0.05f;
                if (t >= duration) {
                    // Past the roll's movement window the body holds its position.
                    read.forecastPositions[tick] = position;
                    read.forecastVelocities[tick] = velocity;
                    continue;
                }
                float step = Math.min(0.05f, duration - t);
                float to = Math.min(animation.getTotalTime(), Math.max(0.0f, read.elapsed + t + step - entry));
                // The clip's authored displacement between the two times is added to the carried
                // velocity, scaled by the fraction of a tick covered.
                Vec3f authored = MoveCoordFunctions.MODEL_COORD.get(animation, read.patch, coordinates, from, to);
                Vec3 wanted = new Vec3(authored.x + velocity.f_82479_ * step * 20.0,
                        0.0, authored.z + velocity.f_82481_ * step * 20.0);
                Vec3 moved = clip(entity, box, wanted);
                position = position.m_82549_(moved);
                box = box.m_82383_(moved);
                // An axis shortened by collision loses its velocity; a free axis decays by 0.91
                // per full tick, so a 0.02 s step decays it by 0.91^0.4.
                velocity = new Vec3(
                        Math.abs(moved.f_82479_ - wanted.f_82479_) > 1.0e-5 ? 0.0
                                : velocity.f_82479_ * Math.pow(0.91, step * 20.0f),
                        0.0,
                        Math.abs(moved.f_82481_ - wanted.f_82481_) > 1.0e-5 ? 0.0
                                : velocity.f_82481_ * Math.pow(0.91, step * 20.0f));
                from = to;
                read.forecastPositions[tick] = position;
                read.forecastVelocities[tick] = velocity;
            }
            return position;
        }

        // Extrapolate the last tick's horizontal displacement, clamped to three ticks.
        Vec3 observed = entity.m_20182_().m_82492_(entity.f_19854_, entity.f_19855_, entity.f_19856_);
        // A 0.1 s horizon uses 2 ticks, and any horizon from 0.15 s on uses 3.
        double ticks = Math.min(3.0f, seconds * 20.0f);
        return entity.m_20182_().m_82549_(clip(entity, entity.m_20191_(),
                new Vec3(observed.f_82479_ * ticks, 0.0, observed.f_82481_ * ticks)));
    }

    /**
     * Returns null when the action is not an attack, the clip uses a custom coordinate getter, or
     * the play speed or animator player is unusable. On a cache miss it recomputes from tick 1 and
     * overwrites entries up to the horizon.
     */
    private static Vec3 attackPosition(Opponent read, float seconds) {
        if (read.action != Opponent.Action.ATTACK || read.patch == null
                || !(read.actionAnimation.get() instanceof AttackAnimation animation)) {
            return null;
        }
        MoveCoordFunctions.MoveCoordGetter getter = animation.getProperty(
                AnimationProperty.ActionAnimationProperty.COORD_GET)
                .orElse(MoveCoordFunctions.MODEL_COORD);
        // Only the default model-coordinate getter can be replayed here.
        if (getter != MoveCoordFunctions.MODEL_COORD) return null;

        int requested = Math.min(30, (int) Math.ceil(seconds * 20.0f - 1.0e-4f));
        if (read.forecastPositions[requested] != null) return read.forecastPositions[requested];

        LivingEntity entity = read.entity;
        Vec3 position = entity.m_20182_();
        Vec3 velocity = entity.m_20184_();
        AABB box = entity.m_20191_();
        float speed = animation.getPlaySpeed(read.patch, animation);
        if (!Float.isFinite(speed) || speed <= 0) return null;

        AnimationPlayer player = read.patch.getAnimator().getPlayerFor(null);
        if (player == null || player.isEmpty()) return null;
        DynamicAnimation playing = player.getAnimation().get();
        // While a link clip plays, the first ticks advance that clip at its own speed with its own
        // coordinates. The attack clock stays past the transition until the link ends, then
        // restarts at 0.
        boolean linking = playing.isLinkAnimation();
        float linkTime = player.getElapsedTime();
        float time = Math.max(0.0f, read.elapsed - animation.getTransitionTime());
        TimePairList movement = animation.getProperty(AnimationProperty.ActionAnimationProperty.MOVE_TIME).orElse(null);
        for (int tick = 1; tick <= requested; tick++) {
            float from = time;
            float to = Math.min(animation.getTotalTime(), time + 0.05f * speed);
            if (linking) {
                from = linkTime;
                to = Math.min(playing.getTotalTime(), linkTime + 0.05f * playing.getPlaySpeed(read.patch, playing));
                linkTime = to;
            } else {
                time = to;
            }
            // Motion counts only while the clip reports the in-action state and, if a move-time
            // list exists, the time falls inside it; during linking both checks use time 0.
            boolean active = animation.getState(EntityState.INACTION, read.patch, linking ? 0.0f : to);
            Vec3f authored = active && (movement == null || movement.isTimeInPairs(linking ? 0.0f : to))
                    ? MoveCoordFunctions.MODEL_COORD.get(linking ? playing : animation, read.patch,
                    linking ? playing.getCoord() : animation.getCoord(), from, to)
                    : new Vec3f();
            if (linking && linkTime >= playing.getTotalTime() - 1.0e-4f) {
                linking = false;
                time = 0.0f;
            }
            // Here velocity is added as whole ticks and decays by 0.91 per tick, and a blocked
            // axis drops to zero.
            Vec3 wanted = new Vec3(authored.x + velocity.f_82479_, 0.0, authored.z + velocity.f_82481_);
            Vec3 moved = clip(entity, box, wanted);
            position = position.m_82549_(moved);
            box = box.m_82383_(moved);
            velocity = new Vec3(Math.abs(moved.f_82479_ - wanted.f_82479_) > 1.0e-5 ? 0.0 : velocity.f_82479_ * 0.91, 0.0,
                    Math.abs(moved.f_82481_ - wanted.f_82481_) > 1.0e-5 ? 0.0 : velocity.f_82481_ * 0.91);
            read.forecastPositions[tick] = position;
            read.forecastVelocities[tick] = velocity;
        }
        return position;
    }

    /**
     * Simulates vanilla walking toward a point at 20 Hz for up to 12 ticks.
     * Stops early on slowing blocks, at a drop ahead, or when the body would
     * leave the ground; entries after the stop stay null.
     */
    static Vec3[] walk(InvaderEntity self, Vec3 toward, int ticks) {
        // path[0] always holds the start; a count of 0 or less returns only that entry.
        int count = Math.max(0, Math.min(12, ticks));
        Vec3[] path = new Vec3[count + 1];
        path[0] = self.m_20182_();
        // Together these form a lag: tick 1 uses the real ground flag, tick 2 uses whether the
        // body was falling, and later ticks assume ground.
        boolean onGround = self.m_20096_();
        boolean descending = self.m_20184_().f_82480_ < 0.0;
        Vec3 position = self.m_20182_();
        Vec3 velocity = self.m_20184_().m_82542_(1.0, 0.0, 1.0);
        AABB box = self.m_20191_();
        double speed = self.m_21133_(Attributes.f_22279_);
        if (self.m_20142_()) speed /= 1.3; // Removes the sprint speed boost.
        // Guarding slows movement.
        if (self.body().guard.up()) speed *= PoiseRules.guardMoveSpeed();
        if (!Double.isFinite(speed) || speed <= 0.0) return path;

        for (int i = 1; i <= count; i++) {
            // The block just under the feet supplies friction; a frictionless block or one that
            // slows movement ends the walk.
            BlockPos floor = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.500001, position.f_82481_);
            BlockState state = self.m_9236_().m_8055_(floor);
            double groundFriction = state.getFriction(self.m_9236_(), floor, self);
            double friction = onGround ? groundFriction * 0.91 : 0.91;
            if (friction <= 0.0 || state.m_60734_().m_49961_() < 0.99f) break;
            Vec3 direction = toward.m_82546_(position).m_82542_(1.0, 0.0, 1.0);
            if (direction.m_165925_() < 1.0e-4) break;
            Vec3 unit = direction.m_82541_();
            // Probes the block 0.9 ahead in the walking direction and 0.1 below the feet.
            BlockPos ahead = BlockPos.m_274561_(position.f_82479_ + unit.f_82479_ * 0.9,
                    position.f_82480_ - 0.1, position.f_82481_ + unit.f_82481_ * 0.9);
            // No solid floor ahead.
            if (self.m_9236_().m_8055_(ahead).m_60812_(self.m_9236_(), ahead).m_83281_()) break;
            // On ground, acceleration grows with speed and falls with the cube of block friction.
            // With friction 0.6 and speed 0.1 it comes to about 0.1 × 0.98 = 0.098; in the air it
            // is 0.02 × 0.98.
            double acceleration = (onGround
                    ? speed * 0.21600002 / (groundFriction * groundFriction * groundFriction) : 0.02) * 0.98;
            Vec3 wanted = velocity.m_82549_(direction.m_82541_().m_82490_(acceleration));
            Vec3 moved = clip(self, box, wanted);
            AABB nextBox = box.m_82383_(moved);
            // Stops if the step barely moves, or if the moved box, shrunk slightly and lowered
            // 0.1, touches nothing, meaning the body would no longer stand on anything.
            if (moved.m_165925_() < 1.0e-8
                    || self.m_9236_().m_45756_(self, nextBox.m_82406_(0.001).m_82386_(0.0, -0.1, 0.0))) break;
            position = position.m_82549_(moved);
            box = nextBox;
            path[i] = position;
            onGround = descending;
            descending = true;
            // A blocked axis stops; a free axis keeps the accelerated velocity times friction.
            velocity = new Vec3(Math.abs(moved.f_82479_ - wanted.f_82479_) > 1.0e-5 ? 0.0 : wanted.f_82479_ * friction, 0.0,
                    Math.abs(moved.f_82481_ - wanted.f_82481_) > 1.0e-5 ? 0.0 : wanted.f_82481_ * friction);
        }
        return path;
    }

    /**
     * Sweeps the box along wanted, collects HumanoidSpacing shapes and the level's entity
     * collisions in that area, and lets the vanilla resolver shorten the move against them and
     * blocks.
     */
    private static Vec3 clip(Entity entity, AABB box, Vec3 wanted) {
        AABB swept = box.m_82369_(wanted);
        List<VoxelShape> entities = HumanoidSpacing.forecastShapes(entity, box, swept,
                entity.m_9236_().m_183134_(entity, swept));
        return Entity.m_198894_(entity, wanted, box, entity.m_9236_(), entities);
    }

}
