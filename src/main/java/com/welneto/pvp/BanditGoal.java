package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Local melee skirmisher for bandit invaders, driven by Epic Fight: pack
 * turn-taking, defence against read attacks, and retreating to drink.
 */
public final class BanditGoal extends Goal {
    private final InvaderEntity self;
    private final Opponent opponent = new Opponent();
    private LivingEntity target;
    private List<InvaderEntity> pack = List.of();
    private int readAt;
    private int packAt;
    private int pathAt;
    /** Earliest tick for the next chosen attack. */
    private int readyAt;
    /** Start tick of the last opponent attack that was answered. */
    private int answered = Integer.MIN_VALUE;
    /** Light swings still owed from the current opening. */
    private int chainLeft;
    /** Hysteretic stamina exhaustion state. */
    private boolean resting;
    /** Tick until which the current retreat lasts. */
    private int retreatUntil;
    /** Earliest tick a new retreat may start. */
    private int retreatReadyAt;
    /** Tick at which the current drink finishes. */
    private int healUntil;
    /** Last tick the bandit was still making progress away from its chaser. */
    private int retreatProgressAt;
    /** Health snapshot used to distinguish uninterrupted potion use. */
    private float healthBeforeDrink;
    /** Farthest owner-to-chaser distance since progress was last made. */
    private double retreatBest;
    /** Whether this bandit is covering a retreating pack member. */
    private boolean covering;
    private InvaderEntity covered;

    /** Whether this bandit is retreating from, or drinking away from, its current target. */
    public boolean retreating() {
        // True only while the target is still self.m_5448_(); a target change ends the retreat
        // view for other pack members.
        return self.isBandit() && !self.usesCampDuelBrain()
                && (self.f_19797_ < retreatUntil || healUntil > 0) && target == self.m_5448_();
    }

    public BanditGoal(InvaderEntity self) {
        this.self = self;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return self.isBandit() && !self.usesCampDuelBrain() && self.m_6084_() && !self.m_20159_();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        target = null;
        /* The first attack is delayed a little, less for higher ranks. */
        readyAt = self.f_19797_ + 14 - self.banditRank() * 2 + self.m_217043_().m_188503_(9);
        chainLeft = 0;
        resting = false;
        retreatUntil = 0;
        healUntil = 0;
        self.stopDrinking();
        covering = false;
        covered = null;
        self.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        self.stopDrinking();
        healUntil = 0;
        self.m_21573_().m_26573_();
        self.body().stop();
        self.body().guard.lower();
        pack = List.of();
        target = null;
        retreatUntil = 0;
        covering = false;
        covered = null;
    }

    @Override
    public void m_8037_() {
        Body body = self.body();
        int now = self.f_19797_;
        body.update(now);
        // While drinking, only the drink is handled.
        if (healUntil > 0) {
            drink(now, body);
            return;
        }
        // A live retreat from a living, non-allied target is not handed
        // over to the bandit life logic.
        LivingEntity current = self.m_5448_();
        boolean escaping = retreating() && current != null && current.m_6084_() && !self.m_7307_(current);
        // Bandit life logic may take the whole tick, but never during a live escape.
        if (!escaping && self.banditLife().tick()) {
            return;
        }
        Kit kit = body.kit();
        LivingEntity enemy = self.m_5448_();
        if (enemy == null || kit == null) {
            return;
        }
        // New target: reset the per-target state.
        if (enemy != target) {
            target = enemy;
            opponent.forget();
            // Zero makes the read, pack scan and pathing run at once for the new target.
            pathAt = packAt = readAt = 0;
            answered = Integer.MIN_VALUE;
            chainLeft = 0;
            // Max keeps any longer delay that is already pending.
            readyAt = Math.max(readyAt, now + 14 - self.banditRank() * 2);
            retreatUntil = 0;
            covering = false;
            covered = null;
        }
        body.face(enemy, 18);
        if (now >= readAt) {
            opponent.read(self, enemy, now);
            readAt = now + 4;
        }
        if (now >= packAt) {
            pack = new ArrayList<>(self.m_9236_().m_6443_(InvaderEntity.class,
                    enemy.m_20191_().m_82400_(12.0),
                    e -> e.m_6084_() && e.isBandit() && e.m_5448_() == enemy
                            && (e == self || self.m_7307_(e))));
            // Self is always in the list, so the slot index and pack size include it. The shared
            // sort keeps slot indices stable between scans.
            if (!pack.contains(self)) {
                pack.add(self);
            }
            pack.sort(Comparator.comparingInt(Entity::m_19879_));
            packAt = now + 10;
        }
        // Only split among bandits who are actually involved in this target,
        // not idle ones elsewhere in the loaded area.
        List<InvaderEntity> nearby = pack.stream()
                .filter(e -> e.m_6084_() && e.m_5448_() == enemy && e.m_20270_(enemy) < 12.0).toList();
        // Another involved pack member that is already retreating.
        InvaderEntity wounded = nearby.stream().filter(e -> e != self && e.banditRetreating()).findFirst()
                .orElse(null);
        // Start retreating when low on health with flasks left, unless another
        // member is already retreating.
        if (!retreating() && wounded == null && now >= retreatReadyAt && self.flasks() > 0
                && self.m_21223_() <= self.m_21233_() * 0.45F) {
            retreatUntil = now + 140;
            retreatReadyAt = now + 400;
            retreatProgressAt = now;
            retreatBest = self.m_20270_(enemy);
            pathAt = 0;
            chainLeft = 0;
            covering = false;
            self.tally().count("bandit.pack.retreat_started");
        }
        // Covering is drawn once each time the retreating member changes, not every tick.
        if (wounded != covered) {
            covered = wounded;
            covering = wounded != null && !retreating() && self.m_217043_().m_188501_() < 0.85F;
            if (covering) {
                readyAt = Math.min(readyAt, now + 4 + self.m_217043_().m_188503_(5));
                self.tally().count("bandit.pack.cover_started");
            }
        }
        if (body.staggered() || body.inRoll() && !body.canMove() || body.airborne()) {
            self.m_21573_().m_26573_();
            body.stop();
            chainLeft = 0;
            readyAt = Math.max(readyAt, now + 8);
            return;
        }
        if (body.charging()) {
            body.stop();
            return;
        }
        double distance = self.m_20270_(enemy);
        boolean visible = self.m_142582_(enemy);

        if (retreating()) {
            body.guard.lower();
            if (!body.canMove() || body.swinging()) {
                self.m_21573_().m_26573_();
                body.stop();
                return;
            }
            // Stop retreating once health has recovered.
            if (self.m_21223_() > self.m_21233_() * 0.65F) {
                endRetreat(now, false);
                return;
            }
            if (distance >= 6.0 && body.skillOpen()) {
                self.m_21573_().m_26573_();
                body.stop();
                self.m_6858_(false);
                healthBeforeDrink = self.m_21223_();
                healUntil = now + 32;
                retreatUntil = Math.max(retreatUntil, healUntil + 1);
                self.startDrinking();
                self.tally().count("bandit.heal.started");
                return;
            }
            // Only new separation extends the escape; without progress the
            // retreat fails.
            if (distance > retreatBest + 0.4) {
                retreatBest = distance;
                retreatProgressAt = now;
            }
            if (now - retreatProgressAt >= 40) {
                self.tally().count("bandit.heal.no_room");
                endRetreat(now, true);
                return;
            }
            Vec3 away = self.m_20182_().m_82546_(enemy.m_20182_()).m_82542_(1, 0, 1);
            // When standing on the enemy, the away vector is degenerate, so a fixed direction is
            // used.
            if (away.m_82556_() < 1.0E-2) {
                away = new Vec3(1, 0, 0);
            }
            if (now >= pathAt) {
                // Try an escape point straight away from the enemy first, then
                // to either side; only a path that reaches its point is used.
                double direct = Math.atan2(away.f_82481_, away.f_82479_);
                self.m_21573_().m_26573_();
                body.stop();
                // Candidates lie 7.5 from the enemy, straight away and 0.95 radians to either
                // side. The first complete, accepted path wins.
                for (double offset : new double[] {0, 0.95, -0.95}) {
                    double yaw = direct + offset;
                    Vec3 point = enemy.m_20182_().m_82520_(
                            Math.cos(yaw) * 7.5, 0, Math.sin(yaw) * 7.5);
                    Path path = self.m_21573_().m_7864_(
                            BlockPos.m_274561_(point.f_82479_, self.m_20186_(), point.f_82481_), 0);
                    if (path != null && path.m_77403_()
                            && self.m_21573_().m_26536_(path, 1.3)) {
                        break;
                    }
                }
                pathAt = now + 20;
            }
            body.follow(true);
            self.tally().count("bandit.pack.retreat_ticks");
            return;
        }

        // One answer per observed attack. Reaction waits 12 - 2 * rank ticks, and only within
        // reach plus 0.7.
        if (visible && opponent.action == Opponent.Action.ATTACK && opponent.attack != null
                && answered != opponent.attackStartedAt
                && now - opponent.attackStartedAt >= 12 - 2 * self.banditRank()
                && distance < opponent.attack.contactReach() + 0.7 && body.skillOpen()) {
            answered = opponent.attackStartedAt;
            double roll = self.m_217043_().m_188500_();
            // One draw serves both tests. Below 0.02 + 0.02 * rank it tries a roll; otherwise
            // below 0.22 + 0.12 * rank it guards. Example: rank 1 gives a roll below 0.04 and a
            // guard below 0.34. A roll that cannot be afforded falls through to the guard test
            // with the same draw.
            boolean defended = roll < 0.02 + 0.02 * self.banditRank() && body.canAffordRoll()
                    ? body.roll(body.yawTo(enemy) + (self.m_217043_().m_188499_() ? 100 : -100), now)
                    : roll < 0.22 + 0.12 * self.banditRank() && body.raiseGuard(now, 16);
            if (defended) {
                self.tally().count("bandit.defence");
                chainLeft = 0;
                readyAt = now + 22;
            }
        }
        if (body.guard.up() || body.inRoll() && !body.canMove()) {
            body.stop();
            return;
        }
        Move next = body.nextLight(now, false, false);
        if (next == null) {
            return;
        }
        // Reach is never below 0.8.
        double reach = Math.max(0.8, next.profile.contactReach() + enemy.m_20205_() * 0.5 - 0.3);
        if (body.swinging()) {
            body.stop();
            self.m_21573_().m_26573_();
            /* Follow up with the owed chain swing once the chain window opens. */
            if (chainLeft > 0 && body.chainOpen()) {
                chainLeft = 0;
                if (visible && distance <= reach && facing(body, enemy)) {
                    commit(body.light(now), now, false);
                }
            }
            return;
        }
        // Exhaustion and recovery use separate thresholds so resting does not
        // flicker at a single stamina value.
        if (body.stamina() < 4.0F) {
            resting = true;
        } else if (body.stamina() >= 10.0F) {
            resting = false;
        }
        if (!body.canMove()) {
            body.stop();
            return;
        }
        // Take turns: limit how many pack members swing at once.
        int active = (int) nearby.stream()
                .filter(e -> e != self && (e.body().swinging() || e.body().charging())).count();
        // Others swinging or charging count as active. Up to 1, 2 or 3 may be active by pack size,
        // and one more (at most 4) while a member retreats.
        int pressure = nearby.size() >= 5 ? 3 : nearby.size() >= 2 ? 2 : 1;
        // Allow one more attacker while a pack member is retreating.
        if (wounded != null) {
            pressure = Math.min(4, pressure + 1);
        }
        boolean opening = active < pressure;
        // Attack when ready, in reach, facing the enemy and given an opening.
        if (!resting && now >= readyAt && visible && distance <= reach && facing(body, enemy) && opening) {
            self.m_21573_().m_26573_();
            body.stop();
            self.m_6858_(false);
            Move move = null;
            // A heavy is tried 15% of the time, and only if its own reach covers the distance.
            if (kit.heavy != null && self.m_217043_().m_188501_() < 0.15F
                    && distance <= kit.heavy.profile.contactReach() + enemy.m_20205_() * 0.5 - 0.3) {
                move = body.heavy(kit.minCharge + 2, now);
            }
            if (move == null) {
                move = body.light(now);
            }
            commit(move, now, true);
            return;
        }
        // Otherwise close in on a slot around the enemy, spread evenly among
        // the pack, and a little farther out while resting or waiting.
        int slot = Math.max(0, nearby.indexOf(self));
        // A lone bandit keeps its current bearing; a pack spreads evenly by slot index.
        double yaw = nearby.size() <= 1
                ? Math.atan2(self.m_20189_() - enemy.m_20189_(), self.m_20185_() - enemy.m_20185_())
                : Math.PI * 2 * slot / nearby.size();
        // At least 1.1, plus 0.65 while resting or waiting for an opening.
        double radius = Math.max(1.1, reach - 0.25) + (resting || !opening ? 0.65 : 0);
        Vec3 slotPos = enemy.m_20182_().m_82520_(Math.cos(yaw) * radius, 0, Math.sin(yaw) * radius);
        if (now >= pathAt) {
            self.m_21573_().m_26519_(slotPos.f_82479_, slotPos.f_82480_, slotPos.f_82481_,
                    distance > 6.0 ? 1.3 : 1.0);
            pathAt = now + 10;
        }
        // At the slot with the enemy in sight: hold position.
        if (!(self.m_20182_().m_82557_(slotPos) > 0.25) && visible) {
            self.m_21573_().m_26573_();
            body.stop();
        } else {
            if (visible && distance < 5.0) {
                self.m_21573_().m_26573_();
                Vec3 step = slotPos.m_82546_(self.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                double facingRadians = Math.toRadians(self.m_146908_());
                // Projects the unit step onto the bandit's facing, giving sideways and forward
                // inputs.
                float forward = (float) (-Math.sin(facingRadians) * step.f_82479_
                        + Math.cos(facingRadians) * step.f_82481_);
                float strafe = (float) (Math.cos(facingRadians) * step.f_82479_
                        + Math.sin(facingRadians) * step.f_82481_);
                body.move(forward, strafe, Body.Pace.WALK);
            } else {
                body.follow(distance > 6.0);
            }
            self.tally().count(nearby.size() > 1 ? "bandit.pack.flank_ticks" : "bandit.approach_ticks");
        }
        if (!opening) {
            self.tally().count("bandit.pack.pressure_wait_ticks");
        }
        if (covering) {
            self.tally().count("bandit.pack.cover_ticks");
        }
    }

    private boolean facing(Body body, LivingEntity enemy) {
        // An angle difference under 25 counts as facing.
        return Math.abs(Mth.m_14177_(body.yawTo(enemy) - self.m_146908_())) < 25;
    }

    private void drink(int now, Body body) {
        self.m_21573_().m_26573_();
        body.stop();
        body.guard.lower();
        self.m_6858_(false);
        LivingEntity enemy = self.m_5448_();
        // Any health loss beyond 0.01 since the drink began counts as an interruption. So do
        // losing the pose, running out of flasks, a stagger or a target change.
        boolean interrupted = !self.drinkPose() || self.flasks() <= 0 || body.staggered()
                || self.m_21223_() < healthBeforeDrink - 0.01F || enemy != target
                || enemy == null || !enemy.m_6084_();
        // An enemy within 3.5 during the drink fails the retreat.
        if (interrupted || self.m_20270_(enemy) < 3.5) {
            self.tally().count(interrupted ? "bandit.heal.interrupted" : "bandit.heal.pursued");
            endRetreat(now, true);
            return;
        }
        if (now >= healUntil) {
            self.finishDrinking();
            self.tally().count("bandit.heal.finished");
            endRetreat(now, false);
        }
    }

    private void endRetreat(int now, boolean failed) {
        self.stopDrinking();
        retreatUntil = 0;
        healUntil = 0;
        self.m_21573_().m_26573_();
        self.body().stop();
        self.m_6858_(false);
        /* A failed retreat gets a cooldown before the next one. */
        if (failed) {
            // Only failures add this 200-tick cooldown. A success leaves the 400-tick one set at
            // retreat start.
            retreatReadyAt = now + 200;
        }
        readyAt = Math.max(readyAt, now + 8);
    }

    private void commit(Move move, int now, boolean opener) {
        if (move == null) {
            // With no move, another try comes 8 ticks later.
            readyAt = now + 8;
            return;
        }
        self.tally().count("bandit.attack." + (move.role.heavy() ? "heavy" : "light"));
        /* A light opener sometimes owes one chained follow-up swing. */
        chainLeft = opener && !move.role.heavy()
                && self.m_217043_().m_188501_() < (covering ? 0.7F : 0.15F + 0.1F * self.banditRank()) ? 1 : 0;
        if (covering) {
            self.tally().count("bandit.pack.cover_attack");
        }
        /* Wait out the move's own span and an extra breath, the longer when
         * not covering. */
        readyAt = now + (int) Math.ceil(move.profile.moveFree * 20.0)
                + (move.role.charged() ? self.body().kit().minCharge + 2 : 0)
                + (covering ? 4 + self.m_217043_().m_188503_(5)
                        : 10 + self.m_217043_().m_188503_(9));
    }
}
