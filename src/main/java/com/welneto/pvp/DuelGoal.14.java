package com.welneto.pvp;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;

import java.util.ArrayDeque;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DuelGoal extends Goal {

    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    private enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH }

    private final InvaderEntity self;
    private final RandomSource random;

    public final Opponent opp = new Opponent();
    private Phase phase = Phase.NEUTRAL;

    @Nullable
    private Plan plan;
    private boolean sprintAirPlan;
    private int strafeDir = 1;
    /**
     * The "never happened" sentinel is -2^30 rather than Integer.MIN_VALUE, so that now minus a
     * sentinel stays a large positive int without overflow. Age checks against an unset clock
     * therefore read as long ago.
     */
    private int panicUntil = -1073741824;
    /** Tick at which the current drink ends. */
    private int healUntil = -1073741824;
    /** Fear level; decays each tick, faster at higher health. */
    private double fear;
    /** Our move the opponent was airborne over during its contact window, and when. */
    @Nullable
    private Move jumpedMove;
    private int jumpedAt = -1073741824;
    /** Earliest tick at which a heal may be tried again. */
    private int healReadyAt;
    private int tookHitAt = -1073741824;
    private boolean breathing;

    private Feet feet = Feet.CIRCLE;

    private final ArrayDeque<Kind> recent = new ArrayDeque<>();

    private int repeats(Kind kind) {
        int n = 0;
        // && binds tighter than ||. A kind that belongs to no family matches only itself, because
        // the null check stops family-less kinds from counting as one family.
        for (Kind k : recent) if (k == kind || family(k) == family(kind) && family(kind) != null) n++;
        return n;
    }

    private int holdFor(Kit kit) {
        // Both branches start from minCharge + 2. Against an early roller the hold adds 6 ticks
        // more plus a random extra.
        int min = kit.minCharge + 2;
        if (knows(PlayerTags.Tag.EARLY_ROLLER)) return min + 6 + random.m_188503_(6);
        return min + random.m_188503_(4);
    }

    /** Rough chance that a move thrown from neutral connects. */
    private double neutralHitChance(Move m, float lead) {
        double p = 0.45;
        if (knows(PlayerTags.Tag.ROLL_SPAMMER) || knows(PlayerTags.Tag.EARLY_ROLLER)) p -= 0.20;
        if (knows(PlayerTags.Tag.LATE_ROLLER) && m.profile.speed == AttackProfile.Speed.FAST) p += 0.15;
        if (knows(PlayerTags.Tag.LATERAL_ROLLER) && m.profile.sweep == AttackProfile.Sweep.VERTICAL) p -= 0.10;
        if (opp.closing < -0.08) p -= 0.15; // backing off
        if (opp.action == Opponent.Action.ATTACK || opp.action == Opponent.Action.CHARGE || opp.healing) p += 0.25;
        else if (!opp.canAffordRoll) p += 0.25; // cannot afford to roll
        if (m.profile.speed == AttackProfile.Speed.SLOW) p -= 0.10;
        p -= lead * 0.30;
        // With a roll spammer, a slow move and a lead of 0.5, p = 0.45 - 0.20 - 0.10 - 0.15 = 0.0,
        // which clamps to 0.05.
        return Mth.m_14008_(p, 0.05, 0.95);
    }

    /** Closes the distance to the opponent. */
    private void chase(int now, Body body, Kit kit, String why) {
        double d = opp.distance;
        if (gapCloser(now, body, kit, d)) return;
        // If the fastest move would land, commit to it instead of walking.
        if (lands(kit.fastest) && commit(now, body, kit, why)) return;
        body.move(1, 0, Body.Pace.SPRINT);
        say(Phase.PUNISH, why);
    }

    /**
     * Tries a dash attack, a running heavy or a sprint jump attack to close
     * a gap while sprinting.
     */
    private boolean gapCloser(int now, Body body, Kit kit, double d) {
        // No gap closer is used while breathing is set.
        if (breathing) return false;
        Personality mind = mind();
        boolean sprinting = body.self().m_20142_();

        if (sprinting && kit.dash != null && lands(kit.dash) && d > 2.5 && body.light(now) != null) {
            say(Phase.COMMIT, "dash attack"); return true;
        }
        if (sprinting && kit.runHeavy != null && lands(kit.runHeavy) && d > 3.0
                && random.m_188500_() < 0.25 + 0.5 * mind.heavy && body.heavy(0, now) != null) {
            say(Phase.COMMIT, "running heavy"); return true;
        }
        if (chaseJumpAllowed(now) && sprinting && kit.jump != null && d > 4.5
                && d + escape(0.25f + kit.jump.profile.contactStart) < 4.0 + kit.jump.profile.reach
                && random.m_188500_() < 0.30 + mind.jump) {
            // Keep sprinting toward the opponent until the run is fast enough to jump.
            body.move(1, 0, Body.Pace.SPRINT);
            // While the run is not yet fast enough, this returns true so that chase neither
            // commits nor walks this tick. The sprint step above has already been issued.
            if (!sprintJumpReady(body)) return true;
            if (startCounterJump(now, body, body.kit(), null)) {
                sprintAirPlan = true;
                say(Phase.COMMIT, "sprint jump attack");
                return true;
            }
        }
        return false;
    }

    /** Whether the bot is sprinting on the ground and its horizontal velocity
     *  toward the opponent is at least its movement speed attribute. */
    private boolean sprintJumpReady(Body body) {
        if (!self.m_20142_() || !self.grounded() || !body.canMove()) return false;
        Vec3 toward = opp.entity.m_20182_().m_82546_(self.m_20182_());
        double distance = toward.m_165924_();
        if (distance < 0.001) return false;
        Vec3 velocity = self.m_20184_();
        // This is the horizontal velocity projected onto the horizontal direction to the opponent.
        // The distance guard above keeps the division away from zero when the two stand on the
        // same spot.
        double forward = (velocity.f_82479_ * toward.f_82479_ + velocity.f_82481_ * toward.f_82481_) / distance;
        return forward >= self.m_21133_(Attributes.f_22279_);
    }

    /**
     * Teleports near the target when it is out of sight and the bot has been
     * far away, stuck on approach, or in liquid for too long. Disabled inside
     * colosseums and by config.
     */
    private boolean maybeTeleport(int now, Body body, LivingEntity target) {
        // The target is in sight: reset all the evidence.
        if (self.m_142582_(target)) {
            farSince = liquidSince = -1073741824;
            stuckSince = -1073741824;
            stuckBest = Double.MAX_VALUE;
            return false;
        }
        if (!InvaderConfig.TELEPORT.get() || now < teleportReadyAt || self.inColosseum()) return false;
        if (target.m_9236_() != self.m_9236_()) {
            farSince = liquidSince = -1073741824;
            stuckSince = -1073741824;
            stuckBest = Double.MAX_VALUE;
            return false;
        }
        double d = opp.distance;
        // The far clock keeps its first tick for as long as the distance stays over the limit. It
        // resets as soon as the distance dips back under.
        farSince = d > InvaderConfig.TELEPORT_FAR.get() ? farSince == -1073741824 ? now : farSince : -1073741824;
        if (d > 8.0 && phase == Phase.APPROACH) {
            // The stuck clock restarts whenever the bot beats its best distance by more than a
            // block. Only a stall of a full block or more lets it run out.
            if (stuckSince == -1073741824 || d < stuckBest - 1.0) {
                stuckBest = d;
                stuckSince = now; // still closing by at least a block
            }
        } else {
            stuckSince = -1073741824;
            stuckBest = Double.MAX_VALUE;
        }
        // && binds tighter than ||, so lava always counts, but being underwater counts only while
        // the target is not in water itself.
        boolean liquid = self.m_20077_() || self.m_5842_() && !target.m_20069_();
        liquidSince = liquid ? liquidSince == -1073741824 ? now : liquidSince : -1073741824;

        // Outside liquid, only teleport when not busy and not drinking.
        String why = farSince != -1073741824 && now - farSince >= 60 ? "far"
                : stuckSince != -1073741824 && now - stuckSince >= InvaderConfig.TELEPORT_STUCK_SECONDS.get() * 20 ? "stuck"
                : liquidSince != -1073741824 && now - liquidSince >= 20 ? self.m_20077_() ? "lava" : "water"
                : null;
        // In liquid the bot teleports even mid-action, airborne, charging or drinking.
        if (why == null
                || !liquid && (body.inAction() || body.airborne() || body.charging() || now < healUntil)) return false;

        Vec3 to = teleportSpot(target);
        // No spot was found, so only a short 20-tick wait is set instead of the full cooldown.
        if (to == null) {
            // No spot found: try again shortly.
            teleportReadyAt = now + 20;
            return false;
        }
        // Particles and sound at both ends.
        Vec3 from = self.m_20182_();
        if (self.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123755_, from.f_82479_, from.f_82480_ + 1, from.f_82481_, 24, 0.3, 0.6, 0.3, 0.02);
            server.m_8767_(ParticleTypes.f_123789_, from.f_82479_, from.f_82480_ + 1, from.f_82481_, 30, 0.3, 0.6, 0.3, 0.05);
        }
        self.m_9236_().m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_12052_, SoundSource.HOSTILE, 0.8f, 0.8f);
        self.m_21573_().m_26573_();
        self.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        self.f_19789_ = 0; // no landing damage
        self.m_20095_();
        if (self.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123755_, to.f_82479_, to.f_82480_ + 1, to.f_82481_, 24, 0.3, 0.6, 0.3, 0.02);
            server.m_8767_(ParticleTypes.f_123789_, to.f_82479_, to.f_82480_ + 1, to.f_82481_, 30, 0.3, 0.6, 0.3, 0.05);
        }
        self.m_9236_().m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_12052_, SoundSource.HOSTILE, 0.8f, 0.8f);
        body.face(target, 180);
        plan = null;
        // All clocks are cleared so that the next teleport needs fresh evidence after the 200-tick
        // cooldown.
        farSince = stuckSince = liquidSince = -1073741824;
        stuckBest = Double.MAX_VALUE;
        teleportReadyAt = now + 200;
        self.tally().count("teleport." + why);
        say(Phase.APPROACH, "teleported (" + why + ")");
        return true;
    }

    /** Samples spots 8 to 12 blocks around the target for a dry spot with
     *  solid ground below where the bot fits. */
    @Nullable
    private Vec3 teleportSpot(LivingEntity target) {
        Level level = self.m_9236_();
        for (int i = 0; i < 24; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The radius is 8 to 12 blocks. After 24 failed samples the method returns null.
            double r = 8 + random.m_188500_() * 4;
            int x = Mth.m_14107_(target.m_20185_() + Math.cos(angle) * r);
            int z = Mth.m_14107_(target.m_20189_() + Math.sin(angle) * r);
            int y0 = Mth.m_14107_(target.m_20186_());
            // The column is scanned from 4 above the target down to 8 below, so the highest
            // fitting spot in a column is taken.
            for (int dy = 4; dy >= -8; dy--) {
                BlockPos feet = new BlockPos(x, y0 + dy, z);
                BlockPos below = feet.m_7495_();
                if (!level.m_46805_(feet) || !level.m_8055_(below).m_60783_(level, below, Direction.UP)
                        || !level.m_6425_(below).m_76178_() || !level.m_6425_(feet).m_76178_()
                        || !level.m_6425_(feet.m_7494_()).m_76178_()) continue;
                // The bot's whole hitbox must fit.
                AABB box = self.m_6095_().m_20680_().m_20384_(x + 0.5, feet.m_123342_(), z + 0.5);
                if (level.m_45756_(self, box)) return new Vec3(x + 0.5, feet.m_123342_(), z + 0.5);
            }
        }
        return null;
    }

    private int teleportReadyAt = -1073741824;
    @Nullable
    private Path lastPath;
    private BlockPos lastPathFrom = BlockPos.f_121853_;
    private BlockPos lastPathTo = BlockPos.f_121853_;
    private int lastPathAt = -1073741824;

    /** Whether a new path is worth computing: the old one is done or stale,
     *  either end has moved, or a second has passed. */
    private boolean pathWorthTrying(LivingEntity target, int now) {
        return !self.m_21573_().m_26571_() || lastPath == null || lastPath.m_77403_()
                || !self.m_20183_().equals(lastPathFrom) || !target.m_20183_().equals(lastPathTo)
                || now - lastPathAt >= 20;
    }

    private int farSince = -1073741824;
    private int stuckSince = -1073741824;
    private double stuckBest = Double.MAX_VALUE;

    private int liquidSince = -1073741824;

    // ---- fear ----------------------------------------------------------------

    private int fearStaggerSeen = -1073741824;

    /** Decays fear, faster at higher health, and marks panic or fright. */
    private void updateFear(int now, Body body) {
        double health = self.m_21223_() / Math.max(1f, self.m_21233_());
        // Decay per tick is calmPerSecond / 20 scaled by 0.4 to 1.0 with health. At calmPerSecond
        // 10 that is 0.5 at full health and 0.2 at zero. The max(1, maxHealth) guard avoids
        // dividing by zero.
        fear = Math.max(0, fear - tier().calmPerSecond() / 20.0 * (0.4 + 0.6 * Mth.m_14008_(health, 0, 1)));
        // Panic holds only while fear stays high.
        if (fear >= 80) {
            // Panic is extended two ticks at a time, so it lapses two ticks after fear drops below
            // 80.
            panicUntil = now + 2;
            self.tally().count("fear.ticks_panicking");
        } else if (fear >= 50) {
            self.tally().count("fear.ticks_scared");
        }
    }

    /**
     * Records our move, and the tick, when the opponent is airborne during
     * its contact window.
     */
    private void watchJumpedOver(int now, Body body) {
        Move cur = body.current();
        // A later tick inside the window overwrites the earlier record.
        if (cur == null || !body.swinging() || body.currentLanded()
                || !opp.airborne) return;
        float e = body.elapsed();
        if (e >= cur.profile.contactStart && e <= cur.profile.contactEnd) {
            jumpedMove = cur;
            jumpedAt = now;
        }
    }

    /** Whether a fear roll is allowed. After a fear roll, only once a new
     *  move, a jump or a hit taken has happened since; otherwise unless the
     *  last roll was recent and no hit was taken since. */
    private boolean mayFearRoll(Body body) {
        int last = body.lastRollAt();
        // This holds when the last roll was itself a fear roll.
        if (last != -1073741824 && last == fearRollAt) {
            return body.currentAt() > last || body.jump.startedAt() > last || tookHitAt > last;
        }
        return last == -1073741824 || !Opponent.since(last, self.f_19797_, 20)
                || tookHitAt > last;
    }

    /** Tick of the last panic roll. */
    private int fearRollAt = -1073741824;

    /** Length of a drink in ticks. */
    private static final int DRINK_TICKS = 32;

    /** Yaw away from the opponent, 120 to 150 degrees to a random side. */
    private float fleeYaw() {
        int side = random.m_188499_() ? 1 : -1;
        // With side -1 and a random 0.5, the result is the yaw to the opponent minus 135 degrees.
        return self.body().yawTo(opp.entity) + side * (120.0f + random.m_188501_() * 30.0f);
    }

    /**
     * The panic action for this tick: sometimes a roll away if allowed and
     * affordable, otherwise backing off while facing the target.
     */
    private boolean panic(int now, Body body, Kit kit, LivingEntity target) {
        // The roll is tried at most half the time. Otherwise the bot backs off, and panic always
        // uses up the tick.
        if (body.canAffordRoll() && mayFearRoll(body) && random.m_188500_() < 0.5
                && body.roll(fleeYaw(), now)) {
            // Stamped only when the roll was actually taken.
            fearRollAt = now;
            self.tally().count("fear.panic_roll");
            say(Phase.PANIC, "panic roll");
            return true;
        }
        body.face(target, 180);
        body.move(-1, strafeDir * 0.30f, Body.Pace.WALK);
        say(Phase.PANIC, "backing off");
        return true;
    }

    /**
     * Starts drinking when health is low and the opponent gives an opening.
     * Close to the opponent, a patient bot first backs off for a short while,
     * giving up after a while or when pressed against a wall.
     */
    private boolean heal(int now, Body body) {
        // Every path that declines to heal clears the room state, so a later opening starts a
        // fresh backstep clock.
        if (self.flasks() <= 0 || now < healReadyAt
                || self.m_21223_() / self.m_21233_() >= InvaderConfig.HEAL_BELOW.get()) {
            roomSince = -1073741824;
            roomAgainstWall = 0;
            return false;
        }
        double reach = theirReach();
        double safe = Math.max(6.0, reach + 3.0);
        // An opening needs the opponent still outside reach + 1 after 32 ticks (one drink) at its
        // current closing speed. With reach 3, distance 7 and closing 0.1 per tick, 7 - 3.2 = 3.8
        // is not over 4, so there is no opening.
        boolean opening = opp.distance >= Math.max(6.0, reach + 2.0)
                && opp.action != Opponent.Action.ATTACK && opp.action != Opponent.Action.CHARGE
                && opp.distance - Math.max(0, opp.closing) * 32 > reach + 1.0;
        if (!opening) {
            roomSince = -1073741824;
            roomAgainstWall = 0;
            return false;
        }
        // The safe distance max(6, reach + 3) lies one block beyond the opening threshold. Between
        // the two, a patient bot backs off instead of drinking.
        if (opp.distance > safe) {
            roomSince = -1073741824;
            roomAgainstWall = 0;
            healUntil = now + DRINK_TICKS;
            healReadyAt = now + 200;
            self.startDrinking();
            say(Phase.HEAL, "drinking in an opening");
            return true;
        }
        // Too close to drink: a patient bot backs off facing the opponent.
        if (mind().patience <= 0.4) return false;
        // A gap of more than 10 ticks since the last backstep counts as a new attempt and restarts
        // the clock.
        if (roomSince == -1073741824 || now - roomLastAt > 10) {
            roomSince = now; // fresh clock
        }
        roomLastAt = now;
        // This counts consecutive blocked ticks, and one free tick resets it to zero.
        roomAgainstWall = self.f_19862_ ? roomAgainstWall + 1 : 0;
        // The bot gives up after 20 ticks of backing off or 8 ticks against a wall. Heals are then
        // barred for 200 ticks.
        if (now - roomSince >= ROOM_PATIENCE_TICKS || roomAgainstWall >= ROOM_WALL_TICKS) {
            self.tally().count("heal.no_room." + (roomAgainstWall >= ROOM_WALL_TICKS ? "a_wall" : "opening_expired"));
            roomSince = -1073741824;
            roomAgainstWall = 0;
            healReadyAt = now + 200;
            return false;
        }
        body.face(opp.entity, 30);
        body.move(-1, strafeDir * 0.3f, Body.Pace.WALK);
        say(Phase.HEAL, "small backstep in a healing opening");
        return true;
    }

    /** Tick the current backing off for room to drink started. */
    private int roomSince = -1073741824;
    private int roomAgainstWall;
    private int roomLastAt = -1073741824;
    private static final int ROOM_PATIENCE_TICKS = 20;
    /** Ticks pressed against a wall before the opening is declared spent. */
    private static final int ROOM_WALL_TICKS = 8;
    private static final int ROOM_GIVE_UP_TICKS = 200;
    private static final float BACK_OFF_REACTION = 0.1f;
    private static final double ITEM_USE_PACE = 0.2;
    private static final double CROUCH_PACE = 0.3;

    /** Stands still while drinking and finishes the drink at its end. */
    private void drinking(int now, Body body) {
        body.stop();
        // With healUntil set to the start + 32, the drink finishes on tick start + 31.
        if (now >= healUntil - 1) { // finish on the last tick of the drink
            healUntil = -1073741824;
            self.finishDrinking();
        }
        say(Phase.HEAL, "drinking");
    }
}
