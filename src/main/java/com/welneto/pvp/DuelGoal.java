package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Matches;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The brain of an invader that wants a fight: reads the opponent, plans attacks and answers, and
 * learns from what the fight teaches it.
 */
public class DuelGoal extends Goal {

	private RollArt rollArt;

	private int habitStaggerSeen = NEVER;

	private int habitRollSeen = NEVER;

	private int chargeRollSeen = NEVER;

	private CatchRead catchRead;

	private boolean catchConsumed;

	private boolean catchCharge;

	private Move catchMove;

	private int panicEvidence;

	private float learnedProtection;

	private float learnedRollResponse;

	private float learnedRollObservationAge;

	private float learnedRollAngle;

	/** Catch outcomes per key. Cleared for every new opponent. */
	private final Map<String, int[]> catchResults = new HashMap<>();

	/** The move a catch is being tried with, and the window in which a hit counts for it. */
	private Move catchAttempt;

	private int catchAttemptOpen;

	private int catchAttemptEnd;

	/** Set when one of our hits lands inside the catch window. */
	private boolean catchAttemptHit;

	private int earlyObservedFor = NEVER;

	private int earlyWindowFor = NEVER;

	private float learnedRollAge = 0.75F;

	private float learnedPanicDelay = 0.05F;

	private double learnedRollRetreat;

	/** A spell being waited on, or empty. */
	private String waitingSpell = "";

	private boolean breathing;

	/** Where the feet are. */
	private Feet feet = Feet.CIRCLE;

	/** Tick value meaning "never happened". */
	private static final int NEVER = -1073741824;

	/** Turns on debug logging. */
	public static boolean forceLog;

	private static final float ROLL_TIME = 0.73f;
	private static final float ROLL_DISTANCE = 3.5f;
	private static final float WALK_SPEED = 4.3f;
	private static final float TURN_PER_TICK = 3.0f * 20.0f;
	private static final double BODY_RADIUS = 0.3;
	private static final double ATTACK_RANGE_MARGIN = 0.5;

	private final InvaderEntity self;
	private final RandomSource random;

	public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

	private enum Kind {
		LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH
	}

	private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side, float forward) {

		Plan(Kind kind, int at, int hold, float yaw, String why) {
			// The shorter forms default walkInFrom to Integer.MAX_VALUE and side and forward to 0.
			this(kind, at, hold, yaw, why, Integer.MAX_VALUE, 0f);
		}

		Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom) {
			this(kind, at, hold, yaw, why, walkInFrom, 0f);
		}

		Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side) {
			this(kind, at, hold, yaw, why, walkInFrom, side, 0f);
		}
	}

	// what the goal reads of the current opponent
	public final Opponent opp = new Opponent();

	public final PlayerTags tags = new PlayerTags();

	/** The target the opponent reads belong to. */
	@Nullable private LivingEntity readOn;

	private Phase phase = Phase.NEUTRAL;
	private String intent = "";
	@Nullable private Plan plan;

	/** An action planned for mid-air. */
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

	private int chaseJumpBlockedUntil = NEVER;

	private int probesLeft;
	private int probeReadyAt;

	private int probeSpacingStartedAt;

	private int probeSpacingLastAt = NEVER;

	private int probeAbandonUntil = NEVER;

	private int threatAnsweredAt;

	private final ArtPunishMemory artPunish = new ArtPunishMemory();

	/** Next time the brain will think. */
	private int thinkAt;

	/** Strafe direction and how long it has left on it. */
	private int strafeDir = 1;
	private int strafeUntil;

	private double jitter;

	private int panicUntil = NEVER;

	/** When the heal in progress ends. */
	private int healUntil = NEVER;

	/** Fear, from 0 to 100. */
	private double fear;

	/** Fear added by a hit, by a stagger, and on top of a hit for a trade while low on health. */
	private static final double FEAR_HIT = 15;
	private static final double FEAR_STAGGER = 35;
	private static final double FEAR_TRADE_LOW = 15;

	/** Fear levels at which the invader counts as scared and as panicking. */
	private static final double SCARED = 50;
	private static final double PANICKING = 80;

	private int scaredRollUntil = NEVER;

	/** Earliest tick of the next rare panic check. */
	private int rarePanicCheckAt = 600;

	/** The move we jumped with, or null. */
	@Nullable private Move jumpedMove;

	/**
	 * Rolls for a rare panic only at tier 7 and above, only once the check time is reached, only
	 * when fear is above zero, and only when we were hit within the last 80 ticks. Each roll
	 * pushes the next check back, so it runs at most once every 600 to 1200 ticks.
	 */
	private boolean rarePanicAfterHit(int now) {
		if (tier().level() < 7 || now < rarePanicCheckAt || !Opponent.since(tookHitAt, now, 80)) {
			return false;
		} else if (fear <= 0) {
			return false;
		}

		// the next check comes 30 to 60 seconds later
		rarePanicCheckAt = now + 600 + random.m_188503_(601);
		self.tally().count("fear.rare_opportunity");
		// Higher tiers panic less often: an 8% chance at tier 9 and above, 12% at tiers 7 and 8.
		boolean chosen = random.m_188500_() < (tier().level() >= 9 ? 0.08 : 0.12);
		if (chosen) {
			self.tally().count("fear.rare_selected");
		}
		return chosen;
	}

	private int jumpedAt = NEVER;

	/** How much each move, by name, is still trusted; 1 when nothing was learned. */
	private final Map<String, Double> learnedLess = new HashMap<>();

	private int punishedRollCrouchAt = NEVER;
	private int delayedRollAutoFor = NEVER;
	private double rollCrouchLearnBefore = 1.0;
	private boolean restoreRollCrouchOnHit;

	private int feintUntil = NEVER;

	private int feintInUntil = NEVER;

	@Nullable private Move tipMove;

	/** Earliest the next drink may begin. */
	private int healReadyAt;

	public double fear() {
		return fear;
	}

	private int decidedChainFor = NEVER;
	private int answeredAttack = NEVER;
	private int punishedWhiff = NEVER;
	private int caughtRoll = NEVER;

	private int consideredRoll = NEVER;

	private boolean wantsRollCatch;

	private int plannedRoll = NEVER;
	private int ourHitAt = NEVER;

	private int ourWhiffAt = NEVER;

	private int tookHitAt = NEVER;
	private int hitsTakenInRow;

	private int seenRollStart = NEVER;
	private int seenRollEnd = NEVER;
	private int seenAttackStart = NEVER;
	private int seenStaggerEnd = NEVER;
	private int seenHeal = NEVER;
	private int seenJump = NEVER;
	private int watchPanicUntil = NEVER;
	private int watchRollAttackUntil = NEVER;
	private int watchPunishUntil = NEVER;
	private int lastTheirAttackEnd = NEVER;
	private int lastError = NEVER;
	private int lastStaggeredAt = NEVER;
	private int rollFollowFor = NEVER;
	private int chainThinkAt = NEVER;
	private int blockedAttack = NEVER;

	private int punishedBlock = NEVER;
	private int punishedStagger = NEVER;
	private int parryPunishUntil = NEVER;
	private UUID parryPunishTarget;

	/** The plan being tallied, to notice it being replaced or dropped. */
	@Nullable private Plan tracked;

	public DuelGoal(InvaderEntity self) {
		this.self = self;
		threats = new Threats(self);
		random = self.m_217043_();
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
	}

	private final Threats threats;

	/** Records damage from an attacker that is neither us nor an ally. */
	public void damageFrom(LivingEntity attacker, float damage) {
		if (attacker != self && !self.m_7307_(attacker)) {
			pressure.hit(attacker.m_20148_(), damage, self.f_19797_);
		}
	}

	/** The candidate that pressured us most, or the current target. */
	public LivingEntity pressuredTarget(LivingEntity current, Collection<LivingEntity> candidates) {
		// The 144 bound is 12 squared, the same 12 used for the search box in reconsiderTarget.
		// Candidates that are dead, spectating, allied, out of sight or us are never chosen.
		UUID id = pressure.choose(current == null ? null : current.m_20148_(), self.m_21233_(), self.f_19797_,
				candidateId -> candidates.stream().anyMatch(e -> e.m_20148_().equals(candidateId) && e != self && e.m_6084_()
						&& !e.m_5833_() && !self.m_7307_(e) && self.m_20280_(e) <= 144 && self.m_142582_(e)));
		for (LivingEntity candidate : candidates) {
			if (candidate.m_20148_().equals(id)) {
				return candidate;
			}
		}
		// Returns the current target when no candidate is chosen or none matches the chosen id.
		return current;
	}

	/** Every half second outside the colosseum, turns to whoever pressures us most nearby. */
	private void reconsiderTarget() {
		int now = self.f_19797_;
		LivingEntity current = self.m_5448_();
		if (current == null || self.inColosseum() || now % 10 != 0
				|| !pressure.canReconsider(now)) {
			return;
		}
		LivingEntity selected = pressuredTarget(current, self.m_9236_().m_6443_(
				LivingEntity.class, self.m_20191_().m_82400_(12), entity -> entity.m_6084_()));
		if (selected != current) {
			self.m_21573_().m_26573_();
			self.m_6710_(selected);
		}
	}

	private Kit selectKit(Body body) {
		// only choose weapons while nothing is planned
		if (plan == null && airPlan == null) {
			body.chooseHeavyDualKit(self.f_19797_, opp.attack != null);
		}
		return body.kit();
	}

	// -----------------------------------------------------------------
	// what the fight tells us afterwards
	// -----------------------------------------------------------------

	/** One of our attacks landed. */
	public void onWeHit(int now) {
		Body own = self.body();
		// Restores trust once, and only while the move is the exact crouch that was punished,
		// matched by its start tick.
		if (restoreRollCrouchOnHit && own.currentAt() == punishedRollCrouchAt && own.current() != null) {
			learnedLess.put(own.current().name(), rollCrouchLearnBefore);
			restoreRollCrouchOnHit = false;
			self.tally().count("learned.post_roll_successful_trade_restored");
		}
		observeCommittedArt(now, self.body());
		artPunish.landed(now);
		self.body().markLanded();
		opp.markHitByUs(now);
		ourHitAt = now;
		// The catch window is half-open: a hit on catchAttemptEnd itself does not count.
		if (catchAttempt != null && now >= catchAttemptOpen && now < catchAttemptEnd) {
			catchAttemptHit = true;
		}

	}

	/** One of their attacks landed on us. */
	public void onTheyHit(int now) {
		observeCommittedArt(now, self.body());
		// Punished is checked before interrupted, so a single hit is tallied under only one of
		// them.
		if (artPunish.punished(now)) {
			clearArt();
			self.tally().count("art.whiff_punished.blocked_60s");
		} else if (artPunish.interrupted(now)) {
			clearArt();
			self.tally().count("art.startup_punished.blocked_30s");
		}
		// a crouch soon after our roll was hit before it landed anything: trust it less,
		// until it lands a hit after all
		Body own = self.body();
		Move counter = own.current();
		// This punishes a crouch only if it started within 20 ticks after our roll and is still
		// inside its actionable time plus 0.1. It must also have landed nothing, with no hit of
		// ours since it started. Comparing start ticks with punishedRollCrouchAt means one crouch
		// is punished at most once.
		if (counter != null && counter.role == Move.Role.CROUCH
				&& own.currentAt() != punishedRollCrouchAt
				&& own.lastRollAt() != NEVER
				&& own.currentAt() >= own.lastRollAt() && own.currentAt() - own.lastRollAt() <= 20
				&& now >= own.currentAt() && own.elapsed() <= counter.profile.actionable + 0.1f
				&& !own.currentLanded() && ourHitAt < own.currentAt()) {
			punishedRollCrouchAt = own.currentAt();
			// Tier 7 and above keep 60% of the trust, tiers 5 and 6 keep 80%, and lower tiers
			// learn nothing. Trust never falls below 0.25, so repeated punishments go 1 → 0.6 →
			// 0.36 → 0.25.
			double forget = tier().level() >= 7 ? 0.60 : tier().level() >= 5 ? 0.80 : 1.0;
			if (forget < 1.0) {
				// Keeps the value from before the cut, so onWeHit can put it back if this same
				// crouch later lands.
				rollCrouchLearnBefore = learned(counter);
				restoreRollCrouchOnHit = true;
				learnedLess.put(counter.name(), Math.max(0.25, rollCrouchLearnBefore * forget));
				self.tally().count("learned.post_roll_crouch_countered");
			}
		}
		opp.markTheyHitUs();
		// Hits taken within 40 ticks of each other count as one streak. Otherwise the count starts
		// again at 1.
		hitsTakenInRow = Opponent.since(tookHitAt, now, 40) ? hitsTakenInRow + 1 : 1;
		tookHitAt = now;
		if (now < healUntil) {
			healUntil = NEVER;
			self.stopDrinking();
			self.tally().count("heal.cut_by_a_hit");
		}
		planGone("got hit");
		plan = null;
		// Mid-jump, the air plan is kept, because the jump is already under way.
		if (!self.body().jump.active()) {
			airPlan = null;
		}

		// a trade while low on health frightens more than a plain hit
		double health = self.m_21223_() / self.m_21233_();
		// A trade means we landed a hit within the last 10 ticks.
		boolean trade = Opponent.since(ourHitAt, now, 10);
		addFear(FEAR_HIT + (trade && health < 0.5 ? FEAR_TRADE_LOW : 0),
				trade && health < 0.5 ? "a_trade_while_low" : "a_hit");

		// hit soon after jumping with a move: use that move less
		if (jumpedMove != null && now - jumpedAt <= 20) {
			int level = tier().level();
			double forget = level >= 7 ? 0.60 : level >= 5 ? 0.80 : 1.0;
			if (forget < 1.0) {
				String id = jumpedMove.name();
				// Moves not yet learned start from a trust of 1.
				learnedLess.put(id, Math.max(0.25, learnedLess.getOrDefault(id, 1d) * forget));
				self.tally().count("learned.jumped_then_punished." + Tally.roleName(jumpedMove));
			}
			jumpedMove = null;
		}

	}

	private void addFear(double amount, String why) {
		// The max of 1 keeps this division safe when max health is zero.
		double health = self.m_21223_() / Math.max(1f, self.m_21233_());
		double before = fear;
		// Fear grows faster as health drops. The factor runs from 1 at full health to 2 at zero.
		// For example, FEAR_HIT 15 with nerve 1 at half health adds 15 × 1.5 = 22.5. Fear is
		// capped at 100.
		fear = Math.min(100, fear + amount * tier().nerve() * (2 - Mth.m_14008_(health, 0, 1)));
		self.tally().count("fear.filled_by." + why);
		// These tallies count only the tick on which fear first crosses the level going up.
		if (before < SCARED && fear >= SCARED) {
			self.tally().count("fear.became_scared");
		}
		if (before < PANICKING && fear >= PANICKING) {
			self.tally().count("fear.began_to_panic");
		}
	}

	private double learned(@Nullable Move move) {
		return move == null ? 1 : learnedLess.getOrDefault(move.name(), 1d);
	}


	/** Blocked or parried. A clean parry opens a punish window on the target. */
	public void onWeBlocked(int now, boolean parried, boolean guardBroke) {
		self.tally().blocked(parried, guardBroke);
		// Only a clean parry opens the 40-tick punish window, and it is bound to the target at
		// that moment by its UUID.
		if (parried && !guardBroke && self.m_5448_() != null) {
			parryPunishUntil = now + 40;
			parryPunishTarget = self.m_5448_().m_20148_();
		}
		opp.markTheyHitUs();
		// Keyed by the attack's start tick, so a later read can tell whether this same attack was
		// blocked.
		blockedAttack = opp.attackStartedAt;
		planGone("blocked a hit");
		plan = null;

		if (forceLog) {
			BksInvaders.LOGGER.info("[duel {}] {} {}", self.m_19879_(),
					guardBroke ? "GUARD BROKEN by" : parried ? "PARRIED" : "blocked",
					opp.attack == null ? "?" : opp.attack.name);
		}
	}

	// -----------------------------------------------------------------
	// the brain
	// -----------------------------------------------------------------

	@Override
	public boolean m_8036_() {
		LivingEntity target = self.m_5448_();
		return target != null && target.m_6084_() && !target.m_5833_() && !self.m_7307_(target)
				&& Matches.mayTarget(self, target);
	}

	@Override
	public boolean m_8045_() {
		// The goal keeps running exactly as long as it could start.
		return m_8036_();
	}

	@Override
	public void m_8056_() {
		self.m_21573_().m_26573_();
	}

	@Override
	public void m_8041_() {
		// Stopping clears spells, plans, jump state and phase, so a restart begins from NEUTRAL
		// with nothing planned.
		NpcSpells.cancel(self);
		waitingSpell = "";
		self.m_21573_().m_26573_();
		clearArt();
		planGone("goal stopped");
		plan = null;
		airPlan = null;
		defensiveJumpActive = false;
		chaseJumpBlockedUntil = NEVER;
		phase = Phase.NEUTRAL;
		self.showBrain("", "");
	}

	/** Tick every server tick. */
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8037_() {
		reconsiderTarget();
		LivingEntity target = self.m_5448_();
		if (target == null) {
			return;
		}
		int now = self.f_19797_;
		Body body = self.body();
		Kit kit;
		try {
			body.update(now);
			observeCommittedArt(now, body);
			kit = selectKit(body);
		} catch (RuntimeException e) {
			// log at most once a minute
			if (now - lastError > 1200) {
				lastError = now;
				BksInvaders.LOGGER.error("[invaders] could not read the invader's own weapon", e);
			}
			return;
		}
		if (kit == null) {
			return;
		}
		// Only opponent reads are reset here. learnedLess and the damage pressure carry over to
		// the next opponent.
		if (readOn != target) {
			// a new opponent: forget everything read about the last one
			NpcSpells.cancel(self);
			waitingSpell = "";
			readOn = target;
			opp.forget();
			plannedRoll = NEVER;
			consideredRoll = NEVER;
			caughtRoll = NEVER;
			wantsRollCatch = false;
			catchRead = null;
			catchMove = null;
			catchCharge = false;
			catchConsumed = false;
			catchAttempt = null;
			catchResults.clear();
			panicEvidence = 0;
			learnedRollAngle = 0f;
			learnedRollObservationAge = 0f;
			learnedRollResponse = 0f;
			learnedProtection = 0f;
			tags.forget();
			rollArt = null;
			chargeRollSeen = NEVER;
			habitRollSeen = NEVER;
			habitStaggerSeen = NEVER;
			earlyWindowFor = NEVER;
			earlyObservedFor = NEVER;
			seenRollEnd = NEVER;
			seenRollStart = NEVER;
			seenStaggerEnd = NEVER;
			watchPanicUntil = NEVER;
			learnedRollAge = 0.75f;
			learnedPanicDelay = 0.05f;
			learnedRollRetreat = 0;
			planGone("new opponent");
			plan = null;
			// For example, 4 opening probes with a probe trait of 0.5 give 4 × 1.0 = 4 probes. A
			// trait of 0 halves that to 2.
			probesLeft = (int) Math.round(tier().openingProbes() * (0.5 + mind().probe));
			// The first decision waits 10 ticks after a new opponent appears.
			thinkAt = now + 10;
		}
		try {
			// The order matters. The opponent is read first, then a finished catch attempt is
			// scored, so learn and decide both see this tick's outcome.
			opp.read(self, target, now);
			finishCatchAttempt(now);
			learn(now, kit);
			decide(now, body, kit, target);
		} catch (RuntimeException e) {
			if (now - lastError > 1200) {
				lastError = now;
				BksInvaders.LOGGER.error("[invaders] the duel brain threw; the invader carries on", e);
			}
			// After a failure, no plan or air plan survives, so the next tick decides afresh.
			planGone("error");
			plan = null;
			airPlan = null;
			return;
		} finally {
			// Runs even after an early return, so the shown phase and intent always match the last
			// state.
			self.showBrain(phase.name(), intent);
		}
	}

	/** The phase the fight is in. */
	public Phase phase() {
		return phase;
	}

	public boolean breathing() {
		return breathing;
	}

	/** Where the feet are, as one lower-case word. */
	public String feetName() {
		return feet.name().toLowerCase(java.util.Locale.ROOT);
	}

	/** Whether a heal is being drunk. */
	public boolean isDrinking(int now) {
		return now < healUntil;
	}

	/** The current plan's kind in lower case, or empty. */
	public String planName(int now) {
		return plan == null ? "" : plan.kind().name().toLowerCase(java.util.Locale.ROOT);
	}

	/** Whether the current plan is a defensive one. */
	public boolean hasDefencePlan() {
		if (plan != null) {
			switch (plan.kind()) {
				case ROLL, GUARD, PARRY, JUMP, JUMP_LIGHT, JUMP_HEAVY -> {
					return true;
				}
				default -> {
				}
			}
		}
		return false;
	}

	public boolean sneakAttack(AttackProfile clim) {
		return isSneakAttack(clim);
	}

	// -----------------------------------------------------------------
	// what is planned, and why it is given up on. None of this changes
	// what the invader does.
	// -----------------------------------------------------------------

	/** Tallies a new plan, and the one it replaced. */
	private void planned() {
		// Plans are compared by identity. A new but equal Plan still counts as a replacement.
		if (tracked != null && tracked != plan) {
			self.tally().count("plan." + tracked.kind().name().toLowerCase(java.util.Locale.ROOT) + ".replaced");
		}
		tracked = plan;
		if (plan != null) {
			self.tally().count("plan." + plan.kind().name().toLowerCase(java.util.Locale.ROOT) + ".made");
		}

	}

	/** Stop tracking a plan, and say why this one was given up on. */
	private void planGone(String why) {
		// Notes a drop only while the tracked plan is still current. That is why callers call this
		// before setting plan to null.
		if (tracked != null && tracked == plan) {
			self.tally().note(
					"plan." + tracked.kind().name().toLowerCase(java.util.Locale.ROOT) + ".dropped_"
							+ why.replace(' ', '_'),
					tracked.why());
		}
		tracked = null;
	}

	/** Notes how a plan ended. */
	private void planDone(Plan p, String result) {
		self.tally().note("plan." + p.kind().name().toLowerCase(java.util.Locale.ROOT) + "." + result.replace(' ', '_'),
				p.why());
	}

	private Personality mind() {
		return self.personality();
	}

	private Tier tier() {
		return self.personality().tier;
	}

	/** Damage taken per attacker, used to choose whom to fight. */
	private final DamagePressure pressure = new DamagePressure();

	public static volatile Consumer<String> threatWatch;

	public static volatile boolean threatsOff;

	private int threatSeen = -1;
	private boolean threatWillDodge;
	private int threatSeenAt = NEVER;
	private int threatDoneFor = -1;
	private int sidestepUntil = NEVER;
	private int aimSeenAt = NEVER;
	private int aimStepUntil = NEVER;
	private float sidestepYaw;
	private int artReadyAt;
	private int artThinkAt;
	private int punishedArtRetryAt;
	private LivingEntity artFor;
	private int stanceUntil;
	private int stanceEnteredAt;
	private int artFollowAt;

}
