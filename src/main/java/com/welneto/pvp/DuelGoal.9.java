package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Tier;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class DuelGoal extends Goal {
    private final InvaderEntity self;
    private final RandomSource random;

    /** What the bot is trying to do with the fight right now. */
    public enum Phase {
        APPROACH,
        PROBE,
        NEUTRAL,
        PRESSURE,
        COMMIT,
        ANSWER,
        PUNISH,
        RECOVER,
        PANIC,
        HEAL,
    }

    /** What the planned move will be. */
    private enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY,
                        /** Raise the guard and hold it through the threat. */
                        GUARD,
                        /** Raise the guard timed to their contact for a parry. */
                        PARRY,
                        STRING, CROUCH }

    /** A committed plan: what happens, when, at which yaw. */
    private record Plan(Kind kind,
                        /** Tick to press at. */
                        int at,
                        /** Ticks to hold the key. */
                        int hold,
                        float yaw,
                        String why,
                        int walkInFrom,
                        /** Sideways input held during the plan. */
                        float side,
                        /** Forward input held during the plan. */
                        float forward) {
        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
            this(kind, at, hold, yaw, why, walkInFrom, side, 0);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why) {
            // walkInFrom defaults to Integer.MAX_VALUE, a tick never reached, and side and forward
            // input default to zero.
            this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0);
        }

        Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
            this(kind, at, hold, yaw, why, walkInFrom, 0);
        }
    }

    public final Opponent opp = new Opponent();
    @Nullable private Plan plan;
    /** Which air attack the committed counter jump is set to throw. */
    @Nullable private Kind airPlan;
    private boolean sprintAirPlan;
    private float sideAirPlan;
    private float forwardAirPlan;
    private boolean clearingAirPlan;
    private double rightJumpFromX;
    private double rightJumpFromZ;
    private double rightJumpX;
    private double rightJumpZ;
    private boolean rightJumpTravel;
    private boolean defensiveJumpActive;
    /** Tick before which chase jumps stay held. */
    private int chaseJumpBlockedUntil = Integer.MIN_VALUE / 2;
    private double fear;

    /** Pushes the movement input for the jump committed now. */
    private void steerJump(Body body, Kit kit) {
        AttackProfile threat = threat();
        // Clearing holds only until their contact window ends. After that the jump steers by
        // approach alone.
        boolean clearing = clearingAirPlan && threat != null && threatElapsed() <= threat.contactEnd;
        Move counter = airPlan == Kind.JUMP_HEAVY && kit.airHeavy != null ? kit.airHeavy : kit.jump;
        Move active = body.current();
        if (active != null && active.role.airborne()) counter = active;
        float approach = jumpForwardInput(opp.distance,
                counter == null ? kit.longestReach : counter.profile.contactReach());
        // While clearing, a positive planned forward is capped at the approach input. A negative
        // one is kept as is.
        float forward = clearing
                ? forwardAirPlan > 0 ? Math.min(forwardAirPlan, approach) : forwardAirPlan
                : approach;
        // Outside clearing, only 30% of the planned sideways input is used.
        float side = sideAirPlan * (clearing ? 1f : 0.3f);
        if (rightJumpTravel) {
            // Hold the sideways input until a block of travel from the take-off point.
            var p = self.m_20182_();
            // Dot product with the unit direction recorded at take-off, so only travel along that
            // direction counts toward the 1.0 block.
            double travelled = (p.f_82479_ - rightJumpFromX) * rightJumpX
                    + (p.f_82481_ - rightJumpFromZ) * rightJumpZ;
            // Full input overrides the planned side until 1.0 block of travel; then tracking stops
            // for the rest of the jump.
            if (travelled < 1.0) side = -1f;
            else rightJumpTravel = false;
        }
        // A run-up sprints at full forward only on the ground, outside clearing, and while still
        // approaching.
        boolean runUp = sprintAirPlan && !body.airborne() && !clearing && approach > 0;
        body.move(runUp ? 1f : forward, side, runUp ? Body.Pace.SPRINT : Body.Pace.WALK);
        if (Math.abs(side) > 0.1f) {
            self.tally().count(body.airborne() ? "jump.side.air_ticks" : "jump.side.windup_ticks");
        }
        if (forward > 0.1f) {
            self.tally().count("jump.spacing.forward_ticks");
        }
    }

    private boolean startCounterJump(int now, Body body, Kit kit,
                                     @Nullable Kind preferred) {
        if (!chaseJumpAllowed(now)) {
            self.tally().count("jump.chase.held_after_defence");
            return false;
        }
        return launchCounterJump(now, body, kit, preferred);
    }

    private boolean chaseJumpAllowed(int now) {
        return !defensiveJumpActive && now >= chaseJumpBlockedUntil;
    }

    /** Counter jump as a defensive answer; marks the defensive jump active once launched. */
    private boolean startDefensiveCounterJump(int now, Body body, Kit kit,
                                              @Nullable Kind preferred) {
        if (preferred == null || preferred == Kind.JUMP) {
            // Example: mind().heavy 0.5 gives a 0.25 chance of the heavy air attack.
            preferred = random.m_188500_() < defensiveJumpHeavyShare()
                    ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
        }
        if (!launchCounterJump(now, body, kit, preferred)) return false;
        // The flag is set only after a successful launch. While it is set, chaseJumpAllowed
        // refuses every chase jump.
        defensiveJumpActive = true;
        return true;
    }

    private double defensiveJumpHeavyShare() {
        return 0.10 + 0.30 * mind().heavy;
    }

    /** Launches a counter jump against an incoming attack, or a sprint chase at range. */
    private boolean launchCounterJump(int now, Body body, Kit kit,
                                      @Nullable Kind preferred) {
        if (kit == null || opp.entity == null || !opp.entity.m_6084_()) return false;
        boolean incoming = opp.action == Opponent.Action.ATTACK
                || opp.action == Opponent.Action.CHARGE;
        // With no attack or charge coming, only a sprint chase beyond 4.5 qualifies.
        if (!incoming && !(opp.distance > 4.5 && sprintJumpReady(body))) {
            self.tally().count("jump.counter.no_attack_or_chase");
            return false;
        }
        if (preferred == null || preferred == Kind.JUMP) {
            // Example: mind().heavy 0.5 gives a 0.40 chance of the heavy.
            double heavyShare = 0.15 + 0.50 * mind().heavy;
            preferred = random.m_188500_() < heavyShare
                    ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
        }
        // Against a grounded swing, take the light jump when it is out of reach now but
        // still ready to land.
        if (incoming && !opp.attackFromAir && kit.jump != null
                && !reaches(kit.jump, opp.distance, 0f)
                && jumpCounterReady(body, kit.jump)) {
            preferred = Kind.JUMP_LIGHT;
        }
        Move first = preferred == Kind.JUMP_HEAVY ? kit.airHeavy : kit.jump;
        // If the preferred air move fails preflight, the other is tried before giving up.
        Move second = preferred == Kind.JUMP_HEAVY ? kit.jump : kit.airHeavy;
        Move selected = jumpCounterReady(body, first) ? first
                : jumpCounterReady(body, second) ? second : null;
        if (selected == null) {
            self.tally().count("jump.counter.preflight_refused");
            return false;
        }
        // When the jump is refused, no state has been changed yet.
        if (!body.jump(now)) return false;
        // Travel tracking is set up only for a strongly negative side plan. The direction (-cos
        // yaw, -sin yaw) is a unit vector, so steerJump's threshold is in blocks.
        if (sideAirPlan < -0.9f) {
            // Record the take-off point and the sideways direction for steerJump.
            var p = self.m_20182_();
            double yawRad = Math.toRadians(self.m_146908_());
            rightJumpFromX = p.f_82479_;
            rightJumpFromZ = p.f_82481_;
            rightJumpX = -Math.cos(yawRad);
            rightJumpZ = -Math.sin(yawRad);
            rightJumpTravel = true;
        }
        // Records the move actually chosen, which may differ from preferred.
        airPlan = selected == kit.airHeavy ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
        self.tally().count("jump.counter.committed." + Tally.roleName(selected));
        return true;
    }

    /** Preflight the move the jump will throw: stamina, and whether it lands from here. */
    private boolean jumpCounterReady(Body body, @Nullable Move move) {
        if (move == null) return false;
        if (body.stamina() < body.priceOf(move, 0)) {
            self.tally().count("jump.counter.refused.stamina");
            return false;
        }
        // Credit only the part of our velocity that closes on them, over a capped lead.
        var toward = opp.entity.m_20182_().m_82546_(self.m_20182_());
        double distance = toward.m_165924_();
        var velocity = self.m_20184_();
        // Avoids dividing by zero when standing on top of them.
        double closing = distance < 1.0e-3 ? 0.0
                : (velocity.f_82479_ * toward.f_82479_
                        + velocity.f_82481_ * toward.f_82481_) / distance;
        // A light move against a grounded attack gets the longer 0.25 s lead; otherwise 0.15 s.
        float lead = !move.role.heavy() && !opp.attackFromAir ? 0.25f : 0.15f;
        // Closing speed per tick times 20 gives blocks per second, credited over the lead plus the
        // move's peak, capped at 0.35 s. Example: closing 0.2, lead 0.25, peak 0.3 gives min(0.35,
        // 0.55) = 0.35, so 0.2 * 20 * 0.35 = 1.4 of carry.
        double adversaryCarry = Math.max(0.0, closing) * 20.0 * Math.min(0.35f, lead + move.profile.peak);
        boolean ready = lands(move, lead + move.profile.peak, adversaryCarry);
        if (!ready) self.tally().count("jump.counter.refused.distance");
        return ready;
    }

    /** Share of this threat to meet with the guard; cut when the guard would spend over
     *  half our stamina. */
    private double guardShare(Body body, AttackProfile a) {
        LivingEntityPatch<?> patch = body.patch();
        if (patch == null || !Guard.canGuard(patch)) return 0.0;
        double cost = guardCost(a);
        if (cost > body.stamina()) return 0.0;
        double g = mind().guard;
        // Example: stamina 10, cost 6 is over half, so only a quarter of mind().guard.
        return cost > body.stamina() * 0.5 ? g * 0.25 : g;
    }

    /** Their crouch attack, or an attack started within 10 ticks of their roll ending. */
    private boolean isSneakAttack(AttackProfile a) {
        Kit theirs = theirKit();
        if (theirs != null && theirs.crouch != null
                && theirs.crouch.profile.name.equals(a.name)) return true;
        return Opponent.since(opp.rollEndedAt, opp.attackStartedAt, 10);
    }

    /** Is this the opponent's own jump attack? */
    private boolean isTheirJumpAuto(AttackProfile a) {
        Kit theirs = theirKit();
        return theirs != null && theirs.jump != null
                && theirs.jump.profile.name.equals(a.name);
    }

    /** Can we roll right now (stamina in and off cooldown)? */
    private boolean canRollNow(Body body) {
        return body.canAffordRoll() && body.rollReady();
    }

    /** Can we guard this threat and still pay for every hit ahead? */
    private boolean guardHolds(Body body, AttackProfile a) {
        LivingEntityPatch<?> patch = body.patch();
        if (patch == null || !Guard.canGuard(patch)) return false;
        double cost = guardCost(a);
        return cost <= body.stamina();
    }

    /** Stamina a guard spends against all their hits ahead. */
    private double guardCost(AttackProfile a) {
        PoiseRules.GuardValues g = PoiseRules.guardFor(self);
        return PoiseRules.staminaGuardDamage(opp.entity)
                * (1.0 - g.boost(false)) * Math.max(1, theirHitsAhead().length);
    }

    /**
     * Would a parry empty their remaining stamina? Only against a grounded attack from their
     * kit, with a guard we can hold and enough time to get the parry up.
     */
    private boolean parryBreakOpportunity(Body body, AttackProfile a, float t) {
        double payload = PoiseRules.parryStaminaDamage();
        // Needs a positive payload and their stamina within (0, payload].
        if (payload <= 0 || opp.staminaPoints <= 0 || opp.staminaPoints > payload) return false;
        if (!body.canRaiseGuard() || !guardHolds(body, a)) return false;
        // t is in seconds. Example: t 0.2 is 4 ticks, enough only when the parry startup is 4 or
        // less.
        if (t * 20 < PoiseRules.parryStartup()) return false;
        if (a.airAttack()) return false;
        Kit theirs = theirKit();
        return theirs != null && theirs.all.stream().anyMatch(m -> m.profile.name.equals(a.name));
    }

    /** Answer a threat with a guard or a parry, now or planned for later. */
    private boolean planGuard(int now, AttackProfile a, float t) {
        return planGuard(now, a, t, false);
    }

    /** {@code seekBreak} forces a parry. */
    private boolean planGuard(int now, AttackProfile a, float t, boolean seekBreak) {
        Tier tier = tier();
        int contact = Math.max(0, Math.round(t * 20f));
        // Guard holds to the end of their contact plus 4 ticks.
        int holdTo = Math.max(contact,
                Math.round(threatSeconds(a.contactEnd - opp.elapsed) * 20f)) + 4;
        boolean parry = seekBreak
                || random.m_188500_() < tier.parryChance() + mind().parry;
        int raiseIn = 0;
        if (parry) {
            // Raise ahead of contact by the parry startup plus a random point in the window,
            // shifted by the tier's timing error.
            raiseIn = contact - (PoiseRules.parryStartup()
                    + random.m_188503_(Math.max(1, PoiseRules.parryWindow())));
            int err = tier.timingError();
            // Draws a shift from -err to +err. Example: err 2 gives -2 to +2.
            if (err > 0) raiseIn += random.m_188503_(err * 2 + 1) - err;
            // A draw before now raises at once rather than in the past.
            raiseIn = Math.max(0, raiseIn);
        }
        String why = (parry ? "parry " : "guard ") + a.name;
        if (raiseIn == 0) {
            // An immediate parry first lowers a guard already up, then raises it now.
            if (parry) self.body().guard.lower();
            if (self.body().raiseGuard(now, Math.max(4, holdTo))) {
                say(Phase.ANSWER, why);
                return true;
            }
            return false;
        }
        plan = new Plan(parry ? Kind.PARRY : Kind.GUARD,
                now + raiseIn, Math.max(4, holdTo - raiseIn), 0f, why);
        planned();
        say(Phase.ANSWER, (parry ? "parry in " : "guard in ") + raiseIn + "t vs " + a.name);
        return true;
    }

    /**
     * Prices a strike of ours against their hits ahead: whether it lands, whether it
     * interrupts them, and how many of their hits land before and after it.
     */
    private Outcome outcome(Move m, float lead) {
        // kills compares ourDamage with their health as a fraction of max, so ourDamage must be on
        // that scale. The max of 1 guards against dividing by zero.
        double theirHealth = opp.entity.m_21223_() / Math.max(1f, opp.entity.m_21233_());
        boolean kills = ourDamage(m) >= theirHealth;
        // With no threat there are no hits to trade, so the strike lands and counts as
        // interrupting.
        if (threat() == null) return new Outcome(true, true, 0, 0, false, kills);
        // A ground move against an air attack is refused.
        if (opp.action == Opponent.Action.ATTACK && opp.attackFromAir
                && !m.role.airborne()) return new Outcome(false, false, 1, 0, false, kills);
        // A non-finite threat speed is priced as a refused strike with one hit taken.
        if (!Float.isFinite(threatSpeed())) return new Outcome(false, false, 1, 0, false, kills);
        boolean interrupts = interrupts(m, lead);
        Body body = self.body();
        float speed = ((AttackAnimation) m.animation.get())
                .getPlaySpeed(body.patch(), (DynamicAnimation) m.animation.get());
        float contact = AttackTiming.contact((AttackAnimation) m.animation.get(), body.patch());
        if (!Float.isFinite(contact)) return new Outcome(false, interrupts, 1, 0, false, kills);
        // 0.05 s is one tick of margin past our contact.
        float ours = lead + contact + 0.05f;
        // Our own poise pool through the swing, with its hyper armor.
        ItemStack stack = m.offhand() ? self.m_21206_() : self.m_21205_();
        PoiseBridge.Window w = PoiseBridge.windowFor(stack, self.m_21206_().m_41619_());
        double base = SwingTradeSafety.withoutBonus(PoiseRules.currentPoise(self),
                PoiseBridge.swingBonusInPool(self, body.window().bonus()));
        SwingTradeSafety.Pool pool = new SwingTradeSafety.Pool(w, base, lead, m.profile.transition, speed,
                PoiseBridge.hyperArmorLeftSeconds(self));
        Move held = chargedHeavy();
        double hit = PoiseRules.hitPoiseDamage(opp.entity,
                held != null ? (DynamicAnimation) held.animation.get()
                : opp.actionAnimation == null ? null : (DynamicAnimation) opp.actionAnimation.get());
        int before = 0;
        int after = 0;
        boolean staggeredAfter = false;
        // Once a hit lands after our contact and our strike interrupts or kills, their remaining
        // hits are not counted.
        for (float at : theirHitsAhead()) {
            boolean late = at > ours;
            if (late && (interrupts || kills)) break;
            if (late) after++;
            else before++;
            // A false return from take means that hit breaks our poise.
            boolean staggers = !pool.take(hit, at);
            if (!staggers) {
                continue;
            }
            // A stagger before our contact means the strike never lands.
            if (!late) return new Outcome(false, interrupts, before, 0, false, kills);
            // A stagger after our contact still lets the strike land, but it is flagged and
            // counting stops.
            staggeredAfter = true;
            break;
        }
        return new Outcome(true, interrupts, before, after, staggeredAfter, kills);
    }

    /** The priced result of one strike option. */
    private record Outcome(boolean delivers, boolean interrupts,
                           /** Their hits landing before our contact. */
                           int before,
                           /** Their hits landing after our contact. */
                           int after,
                           /** One of their later hits staggers us. */
                           boolean staggeredAfter,
                           /** Our strike would finish them. */
                           boolean kills) {
        int taken() { return before + after; }
    }

    private boolean delivers(Move m, float lead) {
        return outcome(m, lead).delivers();
    }

    /**
     * Would our strike break their poise at its contact, counting their swing's poise bonus
     * and hyper armor at that moment?
     */
    private boolean interrupts(Move m, float lead) {
        AttackProfile a = threat();
        Kit kit = theirKit();
        if (a == null || kit == null || opp.patch == null) return false;
        // Matches by profile identity, not by name.
        Move threat = kit.all.stream().filter(x -> x.profile == a).findFirst().orElse(null);
        if (threat == null) return false;
        double contact = lead + AttackTiming.contact((AttackAnimation) m.animation.get(), self.body().patch());
        double speed = threatSpeed();
        if (!Double.isFinite(contact) || !Double.isFinite(speed) || speed <= 0) return false;
        ItemStack stack = threat.offhand() ? opp.entity.m_21206_() : opp.entity.m_21205_();
        PoiseBridge.Window w = PoiseBridge.windowFor(stack, opp.entity.m_21206_().m_41619_());
        // Their clip time is measured past the transition. Our contact time, scaled by their play
        // speed, gives where their clip will be when we land.
        double clipNow = threatElapsed() - a.transition;
        double clipThen = clipNow + contact * speed;
        // Window delay and duration are in ticks; times 0.05 turns them into seconds. Example:
        // delay 4 opens at 0.2 s.
        double open = w.delay() * 0.05;
        double shut = open + w.duration() * 0.05;
        // Their swing bonus counts only when its window is open at our contact.
        double nextBonus = clipThen + speed * 0.05 >= open && clipThen - speed * 0.05 < shut
                ? w.bonus() : 0;
        double maximum = PoiseBridge.maximumPoise(opp.entity);
        double regen = PoiseBridge.poiseRegenPerTick();
        if (!Double.isFinite(maximum) || !Double.isFinite(regen)) return false;
        double bonus = PoiseBridge.swingBonusInPool(opp.entity, w.bonus());
        double pool = SwingTradeSafety.futurePool(PoiseRules.currentPoise(opp.entity), maximum, bonus,
                nextBonus, regen, (int) Math.ceil(contact * 20) + 1);
        boolean armor = contact < PoiseBridge.hyperArmorLeftSeconds(opp.entity);
        if (clipNow < open && w.hyperArmor()) {
            // Hyper armor that switches on with their swing window.
            double activation = (open - clipNow) / speed;
            armor |= contact >= activation && contact < activation + w.duration() * 0.05;
        }
        double hit = PoiseRules.hitPoiseDamage(self, (DynamicAnimation) m.animation.get());
        // Hyper armor halves our hit. We interrupt only when their projected pool falls below it.
        return Double.isFinite(pool) && Double.isFinite(hit) && pool < hit * (armor ? 0.5 : 1.0);
    }

    /**
     * Value of taking this strike: our damage, less the health their hits cost us, weighted
     * by how much we mind trading. -1 refuses it.
     */
    private double strikeValue(Move m, Outcome o, boolean defenceLeft) {
        if (!o.delivers()) return -1;
        // A killing blow is worth triple.
        double dealt = ourDamage(m) * (o.kills() ? 3.0 : 1);
        double perHit = theirHitDamage();
        // A stagger after contact costs one more hit.
        double hurt = o.taken() * perHit + (o.staggeredAfter() ? perHit : 0);
        // Fear of 50 or more refuses any strike that costs health.
        if (hurt > 0 && (fear >= 50 || carefulAgainstThem())) return -1;
        if (hurt <= 0) return dealt;
        if (!defenceLeft) return dealt;
        double health = self.m_21223_() / Math.max(1f, self.m_21233_());
        // Refuse a trade whose early hits kill us, or whose total does without killing them.
        if (o.before() * perHit >= health || (hurt >= health && !o.kills())) return -1;
        // The low-health factor runs from 1 at full health to 3 at none.
        double pain = Mth.m_14139_(mind().trade, 3, 0.20) * (1 + 2 * (1 - health));
        // Hits landing before our contact cost 25% more.
        if (o.before() > 0) pain *= 1.25;
        return dealt - hurt * pain;
    }

    /** Whether a roll, a guard or a clearing jump still answers this threat. */
    private boolean defenceLeft(Body body, AttackProfile a, float t) {
        if (body.canAffordRoll()) return true;
        if (body.canRaiseGuard() && guardHolds(body, a)) return true;
        // Jumping as a defence counts only from tier level 5.
        return (isTheirJumpAuto(a) || a.jumpable() && !opp.attackFromAir)
                && tier().level() >= 5 && jumpClears(body, a, opp.elapsed, 0, a.lowSide != 0 || !a.easyJump());
    }

}
