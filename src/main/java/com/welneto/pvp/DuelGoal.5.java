package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * Goal that drives an invader's duel: reading the opponent, timing weapon arts against rolls and
 * staggers, and gating casts on reach, trades and cooldown.
 */
public class DuelGoal extends Goal {
    private final InvaderEntity self;
    private final RandomSource random;

    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

    public final Opponent opp = new Opponent();
    public final PlayerTags tags = new PlayerTags();
    @Nullable
    private Plan plan;
    private final ArtPunishMemory artPunish = new ArtPunishMemory();
    /**
     * Optional listener for cast events; null means none.
     */
    public static volatile Consumer<String> threatWatch;
    private int artReadyAt;
    private int artThinkAt;
    private int punishedArtRetryAt;
    private int artFollowAt;

    private String artFollow = "";
    private String effectClip = "";
    private int effectAt;

    /** Art planned against a read roll or stagger exit, released at {@code releaseAt}. */
    private record RollArt(String id, int stagger, int roll, int releaseAt, int contactAt, int expectedRollAt) {}

    private RollArt rollArt;

    // Last stagger/roll starts already considered for a habit read; -1073741824 means "never".
    private int habitStaggerSeen = -1073741824;
    private int habitRollSeen = -1073741824;
    private int habitReadyAt = -1073741824;
    private CatchRead catchRead;
    private boolean catchConsumed;
    /**
     * Learned timings in seconds, converted to ticks with a factor of 20 where used.
     */
    private float learnedRollAge = 0.75F;
    private float learnedPanicDelay = 0.05F;
    private String stanceFollowFrom = "";
    private final WaterfowlChain waterfowl = new WaterfowlChain();
    private final AssignedArtChain assignedChain = new AssignedArtChain();

    /** Times an art against a habitual roll; precise reads go through {@link #preciseRollArt}. */
    private boolean learnedRollArt(int now, Body body, LivingEntity target,
                                   String id, ArtPattern kind) {
        if (!ArtPolicy.current().rule(id).has("roll_catch") || !self.grounded()
                || !opp.supportedForCatch() || self.skillStance() != 0) {
            cancelRollArt("unavailable");
            return false;
        }
        if (opp.knownRollTiming() || tier().level() >= 5) {
            return preciseRollArt(now, body, target, id, kind);
        }

        boolean habitual = opp.action == Opponent.Action.ROLL;
        boolean staggered = opp.action == Opponent.Action.STAGGER;
        if (rollArt == null) {
            if (now < habitReadyAt || now < artThinkAt) return false;

            boolean habitRead = habitual
                    ? tags.has(PlayerTags.Tag.EARLY_ROLLER)
                            || tags.has(PlayerTags.Tag.PANIC_ROLLER)
                    : staggered && tags.has(PlayerTags.Tag.PANIC_ROLLER);
            if (!habitRead || learnedRollAge <= 0f) return false;
            if (habitual) {
                // The roll must be at least two ticks old before its timing is trusted.
                if (now - opp.rollStartedAt < 2) return false;
                // Each roll start and each stagger start is considered for a habit read at most
                // once.
                if (habitRollSeen == opp.rollStartedAt) return false;
                habitRollSeen = opp.rollStartedAt;
            } else {
                if (habitStaggerSeen == opp.staggerStartedAt
                        || !Float.isFinite(opp.lockLeft)) return false;
                habitStaggerSeen = opp.staggerStartedAt;
            }
            self.tally().count("roll.art.pattern_opportunity");
            artThinkAt = now + 40;
            // artThinkAt is set before the chance roll, so a failed roll still waits 40 ticks
            // before the next read.
            if (random.m_188500_() >= 0.25 * tier().readChance()) return false;

            // After a stagger the roll is expected once the lock, the panic delay and the roll age pass.
            float expectedRoll = habitual
                    ? opp.rollCatchIn()
                    : opp.lockLeft + learnedPanicDelay + learnedRollAge;
            AnimationManager.AnimationAccessor<StaticAnimation> currentClip = AnimationManager.byKey(id);
            AttackAnimation attack = currentClip == null ? null
                    : currentClip.get() instanceof AttackAnimation value ? value : null;
            if (attack == null) return false;
            AttackProfile profile = AttackProfile.of(attack, body.patch());
            // Ticks to wait so that contact lands on the expected roll; for example a 0.9 s roll
            // and a 0.4 s contact start give 0.5 × 20 = 10 ticks. The 0.001 keeps an exact tick
            // boundary from rounding up one tick on float error.
            int wait = (int) Math.ceil((expectedRoll - profile.contactStart) * 20f - 0.001f);
            // One tick late is tolerated and clamped to zero below; more than 40 ticks (2 s) ahead
            // is too far to plan. The reach test subtracts a net 0.2 from the art's reach.
            if (wait < -1 || wait > 40
                    || (habitual && !opp.rollCatchFits(profile.contactStart + Math.max(0, wait) * 0.05f))
                    || profile.contactReach() + 0.3 - 0.5 < rollArtDistance()) {
                self.tally().count("roll.art.rejected.timing_or_range");
                return false;
            }
            // Stagger-based plans store -1073741824 as the roll start until a roll is seen.
            // Contact and expected roll are absolute ticks, from seconds × 20.
            rollArt = new RollArt(id, opp.staggerStartedAt,
                    habitual ? opp.rollStartedAt : -1073741824,
                    now + Math.max(0, wait),
                    now + Math.round(expectedRoll * 20f),
                    habitual ? opp.rollStartedAt
                            : now + Math.round((opp.lockLeft + learnedPanicDelay) * 20f));
            // After planning, no new habit plan is made for 200 ticks, even if this one is
            // cancelled.
            habitReadyAt = now + 200;
            self.tally().count("roll.art.planned." + kind.name().toLowerCase(Locale.ROOT));
        }

        RollArt pending = rollArt;
        // Roll, stagger and idle keep the plan alive; any other opponent action means the read no
        // longer holds.
        boolean outcomeChanged = opp.action != Opponent.Action.ROLL
                && opp.action != Opponent.Action.STAGGER
                && opp.action != Opponent.Action.NONE;
        // The plan holds only while the opponent stays in the read it was made for.
        if (!id.equals(pending.id()) || now > pending.contactAt() + 2
                || opp.guarding
                || outcomeChanged
                || (staggered && opp.staggerStartedAt != pending.stagger())
                || (habitual && pending.roll() != -1073741824
                        && opp.rollStartedAt != pending.roll())
                || (!habitual && now > pending.expectedRollAt() + 2)) {
            cancelRollArt("pattern_changed");
            return false;
        }

        AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(id);
        AttackAnimation attack = clip == null ? null
                : clip.get() instanceof AttackAnimation value ? value : null;
        if (attack == null) {
            cancelRollArt("clip_missing");
            return false;
        }
        AttackProfile profile = AttackProfile.of(attack, body.patch());
        if (profile.contactReach() + 0.3 - 0.5 < rollArtDistance()) {
            cancelRollArt("out_of_reach");
            return false;
        }
        if (opp.distance > Arms.artTiming(id)[1]) {
            cancelRollArt("out_of_reach");
            return false;
        }
        if (!self.m_142582_(target)) {
            cancelRollArt("out_of_reach");
            return false;
        }

        // A plan made during a stagger has no roll start yet; bind it to the roll once it begins.
        if (habitual && pending.roll() == -1073741824) {
            int release = now + Math.max(0,
                    (int) Math.ceil((opp.rollCatchIn() - profile.contactStart) * 20f - 0.001f));
            pending = new RollArt(pending.id(), pending.stagger(), opp.rollStartedAt,
                    release, now + Math.round(opp.rollCatchIn() * 20f),
                    pending.expectedRollAt());
            rollArt = pending;
        }

        if (now < pending.releaseAt()) {
            body.face(target, 60f);
            body.stop();
            self.tally().count("roll.art.wait_ticks");
            say(Phase.PUNISH, "waiting on a learned roll");
            return true;
        }

        // A thrust holds until the roll is actually seen.
        if (kind == ArtPattern.THRUST && !habitual) {
            body.stop();
            return true;
        }
        if (habitual && !opp.rollCatchFits(profile.contactStart)) {
            cancelRollArt("missed_window");
            return false;
        }
        boolean committed = castPattern(body, target, id, kind, now, "learned_roll_catch", true);
        // The plan is cleared whether or not the cast went through, so a refused cast is not
        // retried from this plan.
        rollArt = null;
        self.tally().count(committed ? "roll.art.committed" : "roll.art.rejected.cast_safety");
        return committed;
    }

    /**
     * Plans from an explicit catch read; a stomp is aimed through its brace.
     */
    private boolean preciseRollArt(int now, Body body, LivingEntity target,
                                   String id, ArtPattern kind) {
        if (!readCatch(now) || catchConsumed
                || !ArtPolicy.current().rule(self.art()).has("roll_catch")) {
            cancelRollArt("no_catch_opportunity");
            return false;
        }
        AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(id);
        AttackAnimation attack = clip == null ? null
                : clip.get() instanceof AttackAnimation value ? value : null;
        if (attack == null) return false;
        AttackProfile profile = AttackProfile.of(attack, body.patch());
        float lead = AttackTiming.contact(attack, body.patch());
        // With no incoming contact, the stomp wait uses an infinite time to the opponent's
        // contact.
        int stomp = kind == ArtPattern.STOMP ? ArtTradeSafety.stompFollowTicks(Float.POSITIVE_INFINITY) : 0;
        if (stomp > 0) {
            // A stomp starts with its brace; the follow-up must be open by the time the brace waits out.
            AnimationManager.AnimationAccessor<StaticAnimation> probe =
                    AnimationManager.byKey("bks_weapon_arts:biped/arts/stomp_brace");
            if (probe == null) return false;
            // Seconds into the brace, scaled by play speed and less the transition, at which the
            // follow-up must already be open.
            float threshold = stomp * 0.05f * probe.get().getPlaySpeed(body.patch(), probe.get())
                    - probe.get().getTransitionTime();
            if (threshold < 0f || !Boolean.TRUE.equals(probe.get()
                    .getState(EfCompat.SKILL_OPEN, body.patch(), threshold))) return false;
            // The brace wait comes before the strike, so it is added to the lead time.
            lead += stomp / 20f;
        }
        float first = AttackTiming.firstContact(attack, body.patch()) + stomp / 20f;
        // Handoff is the ticks left before the read contact, less the art's lead, never negative.
        int handoff = catchWait(now, first, Math.max(0,
                catchRead.contactAt() - now - AttackTiming.ticks(lead)));
        if (profile == null || !nominalCatchFits(now, lead, handoff)
                || !catchRange(attack, profile, handoff / 20f + lead)
                || !self.m_142582_(target)) {
            cancelRollArt("timing_or_reach");
            return false;
        }
        // The actual release adds the read's error margin to the handoff.
        int wait = catchWait(now, first, handoff + catchRead.error());
        if (wait < 0 || !nominalCatchFits(now, lead, wait)) return false;
        int release = now + wait;
        if (now > release + 1) { cancelRollArt("late"); return false; }
        rollArt = new RollArt(id, catchRead.stagger(), catchRead.roll(),
                release, catchRead.contactAt() + catchRead.error(), catchRead.expectedRollAt());
        if (now < release) {
            body.stop();
            body.face(opp.positionAt(wait / 20f + lead), 60f);
            return true;
        }
        // For a stomp the brace is cast and the read art is queued as the follow-up, stomp ticks
        // later.
        boolean ok = castPattern(body, target,
                stomp > 0 ? "bks_weapon_arts:biped/arts/stomp_brace" : id,
                kind, now, "learned_roll_catch", true);
        if (ok && stomp > 0) {
            artFollow = id;
            artFollowAt = now + stomp;
        }
        rollArt = null;
        if (ok) {
            // One cast per catch read; later calls fail until a new read clears this.
            catchConsumed = true;
            self.tally().count("roll.art.committed");
        }
        return ok;
    }

    /**
     * Decides whether a chain art may follow the current one without being punished.
     */
    private boolean safeArtFollow(Body body, String chainId) {
        if (!keepsReserve(body, Body.artCost())) return false;
        // No follow-up below a quarter of maximum health.
        if (self.m_21223_() < self.m_21233_() * 0.25f) return false;
        if (!self.m_142582_(opp.entity)) return false;
        try {
            var acc = AnimationManager.byKey(chainId);
            AttackAnimation chain = acc == null ? null
                    : acc.get() instanceof AttackAnimation attack ? attack : null;
            if (chain == null) return false;
            AttackProfile profile = AttackProfile.of(chain, body.patch());
            if (profile.contactReach() + 0.3 - 0.5 < distanceAtContact(profile.peak, 0)) {
                return false;
            }
            // Against a roll, the chain must not land before the catch window opens.
            if (opp.action == Opponent.Action.ROLL
                    && profile.contactStart < opp.rollCatchIn()) return false;
            // No follow-up while the opponent's attack can still make contact.
            if (opp.action == Opponent.Action.ATTACK && opp.attack != null
                    && opp.elapsed <= opp.attack.contactEnd) return false;

            // How long the opponent stays unable to act: the rest of a stagger lock, or the rest
            // of their attack until actionable.
            float lockedFor = opp.action == Opponent.Action.STAGGER ? opp.lockLeft
                    : opp.action == Opponent.Action.ATTACK && opp.attack != null
                    ? Math.max(0f, opp.attack.actionable - opp.elapsed) : 0f;
            return safeArtOpening(profile.peak, profile.actionable, lockedFor,
                    theirFastestContact());
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** Seconds until the art's first contact; a stomp brace counts its wait before the strike. */
    private double artTradeContact(Body body, StaticAnimation clip, ArtPattern kind) {
        // Only a stomp whose clip is not itself an attack is treated as a brace; its strike is the
        // policy entry for the current art.
        boolean brace = kind == ArtPattern.STOMP && !(clip instanceof AttackAnimation);
        AnimationManager.AnimationAccessor<StaticAnimation> strike = brace
                ? AnimationManager.byKey(ArtPolicy.current().entry(self.art())) : null;
        StaticAnimation scheduled = !brace ? clip
                : strike == null ? null : strike.get();
        if (!(scheduled instanceof AttackAnimation attack) || attack.phases.length == 0)
            return Double.POSITIVE_INFINITY;
        double forward = AttackTiming.firstContact(attack, body.patch());
        if (!Double.isFinite(forward)) return Double.POSITIVE_INFINITY;
        if (!brace) return forward;
        // With play speed or elapsed time modifiers the brace wait cannot be timed, so no contact
        // is reported.
        if (clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER).isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER).isPresent())
            return Double.POSITIVE_INFINITY;
        int wait = ArtTradeSafety.stompFollowTicks(incomingContactSeconds());
        float threshold = wait * 0.05f * clip.getPlaySpeed(body.patch(), clip)
                - clip.getTransitionTime();
        // Positive infinity means no usable contact. In castPattern any live incoming hit then
        // counts as arriving first.
        if (threshold < 0f || !Boolean.TRUE.equals(clip.getState(
                EfCompat.SKILL_OPEN, body.patch(), threshold))) return Double.POSITIVE_INFINITY;
        return ArtTradeSafety.stompContactIn(wait, forward);
    }

    /** @param raceGated whether the cast pays its cost and must pass the reach and trade checks. */
    private boolean castPattern(Body body, LivingEntity target, String id, ArtPattern kind,
                                int now, String why, boolean raceGated) {
        if (!ArtPolicy.current().permits(self.art()) || !NpcArts.fits(self.art(), self.m_21205_())
                || artPunish.blocked(self.art(), now) || (raceGated && !self.m_142582_(target))) return false;
        // A punished art is only retried now and then, with its remaining willingness.
        if (raceGated && artPunish.willingness(self.art()) < 1.0) {
            if (now < punishedArtRetryAt) return false;
            punishedArtRetryAt = now + 120;
            if (random.m_188500_() >= artPunish.willingness(self.art())) return false;
        }
        try {
            AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(id);
            if (clip == null) return false;
            if (raceGated && !keepsReserve(body, Body.artCost())) return false;
            double dryContact = raceGated && opp.action == Opponent.Action.ATTACK
                    && opp.attack != null ? artTradeContact(body, clip.get(), kind)
                    : Double.POSITIVE_INFINITY;
            double speed = threatSpeed();
            // Without a usable threat speed, a live enemy hit is always treated as incoming.
            boolean incomingContact = raceGated && opp.action == Opponent.Action.ATTACK
                    && opp.attack != null && opp.elapsed <= opp.attack.contactEnd
                    && (!Double.isFinite(speed) || speed <= 0.0
                            || opp.timeToContact() / speed <= dryContact);
            // Explicit trades and casts into an incoming hit both require the trade rule. The art
            // must also make contact before the opponent is free again.
            if (raceGated && ("trade".equals(why) || incomingContact)) {
                AttackProfile theirs = opp.attack;
                if (!ArtPolicy.current().rule(self.art()).has("trade") || theirs == null
                        || opp.patch == null || opp.actionAnimation == null) return false;
                if (!ArtTradeSafety.contactBeforeFreedom(dryContact,
                        theirs.chain, theirs.skillFree, theirs.moveFree,
                        opp.elapsed, speed)) {
                    self.tally().count("art.trade.rejected.too_late");
                    return false;
                }
            }
            // Confirm that the art that will actually start still reaches; Vacuum skips the reach check.
            if (raceGated && clip.get() instanceof AttackAnimation arrival) {
                AttackProfile profile = AttackProfile.of(arrival, body.patch());
                if (kind != ArtPattern.VACUUM) {
                    double reach = "learned_roll_catch".equals(why)
                            ? rollArtDistance() : distanceAtContact(profile.peak, 0);
                    if (profile.contactReach() + 0.3 - 0.5 < reach) {
                        self.tally().count("art.rejected.out_of_reach");
                        return false;
                    }
                }
                // A thrust is allowed only into an opening, against a passive opponent or as a
                // roll catch that fits the roll window.
                if (kind == ArtPattern.THRUST) {
                    float lockedFor = opp.action == Opponent.Action.STAGGER
                            || opp.action == Opponent.Action.ROLL
                            ? opp.lockLeft
                            : opp.action == Opponent.Action.ATTACK && opp.attack != null
                            ? Math.max(0f, opp.attack.actionable - opp.elapsed) : 0f;
                    // While the opponent heals, the lock is stretched to the target's value
                    // divided by 20, the same seconds scale as lockedFor.
                    if ("heal_punish".equals(why) && opp.healing) {
                        lockedFor = Math.max(lockedFor, target.m_21212_() / 20f);
                    }
                    // Passive means idle, backing off faster than 0.05 and more than half a block
                    // outside their reach.
                    boolean passive = opp.action == Opponent.Action.NONE
                            && opp.closing < -0.05
                            && opp.distance > theirReach() + 0.5;
                    // A roll catch that already fits the roll's window skips the generic opening check.
                    boolean rollCatch = "learned_roll_catch".equals(why)
                            && opp.action == Opponent.Action.ROLL
                            && (tier().level() >= 5
                                    ? catchRead != null && catchRead.accepted()
                                    : profile.contactStart
                                            >= opp.rollCatchIn() - 0.025f
                                        && profile.contactStart <= opp.rollMovementLeft() + 0.1f);
                    if (!passive && !rollCatch && !safeArtOpening(profile.peak,
                            profile.actionable, lockedFor, theirFastestContact())) {
                        self.tally().count("art.rejected.punishable_thrust");
                        return false;
                    }
                }
            }
            // Trading into a live hit: this art's stage must withstand the hits that land during it.
            if (raceGated && opp.action == Opponent.Action.ATTACK && opp.attack != null
                    && opp.elapsed <= opp.attack.contactEnd && incomingContact) {
                if (!ArtPolicy.current().rule(self.art()).has("trade")) return false;
                var artDef = ArtPolicy.current().art(id);
                var stage = artDef == null ? null : artDef.stage(id);
                double artPoiseDamage = opp.actionAnimation == null ? Double.NaN
                        : PoiseRules.hitPoiseDamage(target,
                                opp.actionAnimation.get());
                float[] theirTouches = theirHitsAhead();
                // With no hits listed ahead, one touch is assumed at the current time to contact
                // scaled by threat speed.
                if (theirTouches.length == 0) {
                    theirTouches = new float[]{Math.max(0f,
                            opp.timeToContact()) / (float) speed};
                }
                if (!ArtTradeSafety.withstands(stage,
                        // Current poise, not the maximum.
                        SwingTradeSafety.withoutBonus(PoiseRules.currentPoise(self),
                                body.inSwingWindow() ? body.window().bonus() : 0.0),
                        artPoiseDamage, theirTouches,
                        clip.get().getTransitionTime(),
                        clip.get().getTotalTime(),
                        clip.get().getPlaySpeed(body.patch(), clip.get()))
                        || theirHitDamage() * theirTouches.length
                                >= self.m_21223_() / Math.max(1f, self.m_21233_()) * 0.7f) {
                    self.tally().count("art.trade.rejected");
                    return false;
                }
            }
            // A roll catch aims where the opponent will be at the art's contact.
            if ("learned_roll_catch".equals(why) && clip.get() instanceof AttackAnimation arrival) {
                body.face(opp.positionAt(AttackTiming.contact(arrival, body.patch())), 180f);
            } else {
                body.face(target, 180f);
            }
            // When the body refuses the cast, none of the bookkeeping below runs.
            if (!body.castArt(clip, now, raceGated)) return false;
            if (raceGated) artPunish.begin(self.art());
            artPunish.observe(now, true, false);
            waterfowl.begin(id, now, target);
            if (raceGated) assignedChain.begin(id, self, target, now);
            // Any cast ends the current skill stance.
            self.skillStance(0);
            // Remember a stance opener so its follow-up can continue from it.
            stanceFollowFrom = kind.stance() != 0 && id.endsWith("attack1") ? id : "";
            // A cast replaces whatever plan was active.
            plan = null;
            // Cooldown in seconds: 16 for a thrust or stance art, otherwise 1.8 times the art's
            // first timing value. Lion never goes below 16.
            double artCooldown = kind == ArtPattern.THRUST ? 16.0
                    : kind.stance() != 0 ? 16.0
                    : Arms.artTiming(self.art())[0] * 1.8;
            if (kind == ArtPattern.LION) artCooldown = Math.max(16.0, artCooldown);
            // Converted to ticks with a 14 s floor. For example cooldown 16 and skill 0.6 give 16
            // × 1.0 = 16 s, or 320 ticks; at skill 1.0 the 12.8 s result is raised to 14 s, or 280
            // ticks.
            long jitter = Math.round(Math.max(14.0,
                artCooldown * (1.3 - 0.5 * tier().skill())) * 20.0);
            artReadyAt = now + (int) jitter;
            self.tally().count("art.cast");
            self.tally().count("art.cast." + kind.name().toLowerCase(Locale.ROOT) + "." + why);
            // Vacuum's effect is driven separately, a second after the cast.
            if (kind == ArtPattern.VACUUM) {
                effectClip = id;
                effectAt = now + 20;
            }
            say(Phase.COMMIT, "skill: " + why);
            if (threatWatch != null) threatWatch.accept("CAST " + id + " " + why);
            return true;
        } catch (RuntimeException | LinkageError gone) {
            return false;
        }
    }

}
