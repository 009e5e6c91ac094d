/*
 * Runs an invader's whole duel as a Goal that claims movement, looking and jumping. Each server
 * tick it may switch to whoever pressured it most, refreshes the Body, reads the target into
 * Opponent, settles any pending roll-catch attempt, folds new evidence into PlayerTags and the
 * learned timing fields, and lets decide() walk a priority ladder until one branch acts. At most
 * one Plan is pending at a time, stamped with the tick it should run on; later ticks execute it,
 * hold for it, replace it or drop it, and planned, planGone and planDone tally each change. Roll
 * catching, weapon arts, spells, jump counters and footwork share state such as catchRead,
 * rollArt, airPlan and rushKind, plus tick stamps that hold the NEVER value while unset. The
 * onWeHit, onTheyHit, onWeBlocked and damageFrom callbacks feed outcomes in from outside, and
 * everything read about one opponent is forgotten when the target changes.
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Matches;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.HumanoidSpacing;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The brain of an invader that wants a fight: reads the opponent, plans attacks and answers, and
 * learns from what the fight teaches it.
 */
public class DuelGoal extends Goal {

	/**
	 * The weapon-art roll catch being timed right now. learnedRollArt or preciseRollArt makes it,
	 * and cancelRollArt, clearArt, a cast and a new opponent clear it. While it is set,
	 * selectCatch stays out of the way, so an art catch and a plain swing catch are not planned
	 * against the same roll.
	 */
	private RollArt rollArt;

	/**
	 * Stagger stamp whose habit read learnedRollArt has already weighed, so each stagger gets at
	 * most one draw for a habit art.
	 */
	private int habitStaggerSeen = NEVER;

	/**
	 * Roll stamp whose habit read learnedRollArt has already weighed, so each roll gets at most
	 * one draw.
	 */
	private int habitRollSeen = NEVER;

	/**
	 * Roll stamp for which tuneCharge has already drawn whether it reads the roll. chargeRollRead
	 * keeps the result, so the draw happens once per roll rather than once per tick.
	 */
	private int chargeRollSeen = NEVER;

	/**
	 * The current roll-catch prediction. readCatch rebuilds it whenever a new roll or a new
	 * predictable stagger appears, and most catch timing reads its contactAt, error and
	 * expectedRollAt.
	 */
	private CatchRead catchRead;

	/**
	 * Set once a catch has been committed against the current read, so selectCatch, the spell roll
	 * catch and an unrelated charge do not commit a second one. It clears when a genuinely new
	 * read starts, when a pending catch is cancelled, or when the catch swing could not fire.
	 */
	private boolean catchConsumed;

	/**
	 * True while the heavy being charged was started or aligned as a catch. This lets tuneCharge
	 * keep re-timing it after catchConsumed is set. decide clears it on every tick without a
	 * charge.
	 */
	private boolean catchCharge;

	/**
	 * The light, crouch or dash that a pending roll-catch plan will throw. followPreciseCatch
	 * cancels the plan as soon as the body would throw any other move.
	 */
	private Move catchMove;

	/**
	 * How many post-stagger rolls were seen inside the panic watch, from 0 to 3. Each watch that
	 * lapses without a roll takes one away. readCatch predicts a panic roll from a stagger only
	 * while this is above zero.
	 */
	private int panicEvidence;

	/**
	 * Seconds into a roll before it can be hit, copied from the last roll whose timing was known.
	 * It times predicted catches before the roll has started.
	 */
	private float learnedProtection;

	/**
	 * The opponent's elapsed roll time when the roll was first seen, plus the time left until they
	 * could act, taken from the last roll with known timing. It closes the predicted catch window
	 * and the spell catch deadline.
	 */
	private float learnedRollResponse;

	/**
	 * How old a roll already was when first seen, clamped to 0 to 0.1 seconds. It is subtracted
	 * from a predicted start, so the prediction lines up with the roll's real start rather than
	 * with its sighting.
	 */
	private float learnedRollObservationAge;

	/**
	 * Angle of the last finished roll. catchAngle uses it whenever no roll is on screen, so
	 * predicted catches still get a side or axial result key.
	 */
	private float learnedRollAngle;

	/** Catch outcomes per key. Cleared for every new opponent. */
	private final Map<String, int[]> catchResults = new HashMap<>();

	/** The move a catch is being tried with, and the window in which a hit counts for it. */
	private Move catchAttempt;

	/**
	 * First tick at which a landed hit counts for the catch. Together with catchAttemptEnd it
	 * brackets the roll's vulnerable window, and onWeHit checks the pair.
	 */
	private int catchAttemptOpen;

	/**
	 * Tick at which the catch window closes, exclusive. finishCatchAttempt records the attempt
	 * only once the current tick reaches it.
	 */
	private int catchAttemptEnd;

	/** Set when one of our hits lands inside the catch window. */
	private boolean catchAttemptHit;

	/**
	 * Stamp of our move for which EARLY_ROLLER has already been observed, so each of our moves
	 * adds one observation whether or not the roll came early.
	 */
	private int earlyObservedFor = NEVER;

	/**
	 * Stamp of the move whose early-roll window earlyRolled describes. Watching a new move resets
	 * the flag.
	 */
	private int earlyWindowFor = NEVER;

	/**
	 * Smoothed age, in seconds, at which the opponent's rolls become catchable. Each roll with
	 * known timing moves it halfway toward the new sample, so 0.75 and a sample of 0.35 give 0.55.
	 * A value of zero or less stops habit roll arts.
	 */
	private float learnedRollAge = 0.75F;

	/**
	 * Seconds between a stagger ending and the panic roll. The first sample replaces it; later
	 * samples average half and half with it.
	 */
	private float learnedPanicDelay = 0.05F;

	/**
	 * How far the last finished roll opened the range, never negative. It is added to catch and
	 * art distances while the opponent is staggered, so a predicted panic roll's carry is counted
	 * before the roll starts.
	 */
	private double learnedRollRetreat;

	/** A spell being waited on, or empty. */
	private String waitingSpell = "";

	/**
	 * Set by updateBreathing when stamina falls below the reserve and the tier does not fight on
	 * empty. While it is set, commits, probes, gap closers, new arts, spells and catches are all
	 * held back.
	 */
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
	/**
	 * The entity's own random source; every random draw the goal makes comes from it.
	 */
	private final RandomSource random;

	/**
	 * Whatever say() last announced. Decisions read it only to know whether the bot is
	 * approaching, which the pearl throw and the stuck-teleport check use.
	 */
	public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

	/**
	 * Kinds of action that plans, the air plan, rushes and the variety memory are expressed in.
	 */
	private enum Kind {
		LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH
	}

	/**
	 * A pending action. at is the tick to start it. hold is the charge ticks for a heavy, the
	 * guard ticks for guard and parry, or the untouchable ticks for a jump. yaw steers a roll. why
	 * labels tallies and, as "roll catch", marks catch plans. walkInFrom is the tick after which
	 * holdForPlan walks forward. side and forward steer a jump and the wait before it.
	 */
	private record Plan(Kind kind, int at, int hold, float yaw, String why, int walkInFrom, float side, float forward) {

		/**
		 * The shorter forms default walkInFrom to Integer.MAX_VALUE, which means never walk in,
		 * and default side and forward to zero.
		 */
		Plan(Kind kind, int at, int hold, float yaw, String why) {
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

	/**
	 * Habits observed about the current target. They are forgotten along with everything else on a
	 * new opponent, and read through knows(), so a tier only sometimes acts on a habit it has
	 * seen.
	 */
	public final PlayerTags tags = new PlayerTags();

	/** The target the opponent reads belong to. */
	@Nullable private LivingEntity readOn;

	private Phase phase = Phase.NEUTRAL;
	private String intent = "";
	/**
	 * The one pending action. Many paths null it; each fresh assignment is followed by planned(),
	 * so the old plan gets tallied as replaced.
	 */
	@Nullable private Plan plan;

	/** An action planned for mid-air. */
	@Nullable private Kind airPlan;

	/**
	 * Set when the jump came out of a sprint. steerJump then keeps sprinting at full forward until
	 * take-off, unless the jump is clearing an attack.
	 */
	private boolean sprintAirPlan;

	/**
	 * Sideways input held during the jump: full strength while clearing, 0.3 of it otherwise. A
	 * value below -0.9 at launch records a one-block sideways travel.
	 */
	private float sideAirPlan;

	/**
	 * Forward input for a clearing jump. A positive value is capped by the approach input, so a
	 * clearing jump never pushes past counter range.
	 */
	private float forwardAirPlan;

	/**
	 * True when the jump is meant to clear an attack. The planned side and forward inputs rule
	 * only until that attack's contact window has ended.
	 */
	private boolean clearingAirPlan;

	/**
	 * Take-off point and sideways world direction of a hard side jump. steerJump holds full
	 * sideways input until one block has been travelled along that direction, then releases it.
	 */
	private double rightJumpFromX;
	private double rightJumpFromZ;
	private double rightJumpX;
	private double rightJumpZ;
	private boolean rightJumpTravel;

	/**
	 * Set while a defensive counter jump is in the air. On landing it becomes a 40-tick block on
	 * chase jumps through chaseJumpBlockedUntil.
	 */
	private boolean defensiveJumpActive;

	private int chaseJumpBlockedUntil = NEVER;

	/**
	 * Opening probes left against this opponent, and the earliest tick a new probe may be granted
	 * in neutral.
	 */
	private int probesLeft;
	private int probeReadyAt;

	/**
	 * Tick at which the current failure to reach probe spacing began; probe() gives up after 40
	 * ticks of it.
	 */
	private int probeSpacingStartedAt;

	/**
	 * Last tick probe() ran. A gap of more than one tick restarts the spacing clock, so only
	 * continuous trying counts toward the timeout.
	 */
	private int probeSpacingLastAt = NEVER;

	/**
	 * No probe is attempted before this tick. It is set after a matchup veto, a spacing timeout or
	 * a refused input.
	 */
	private int probeAbandonUntil = NEVER;

	/**
	 * Tick of the last answered projectile. A lingering area threat may be answered again 8 ticks
	 * after it.
	 */
	private int threatAnsweredAt;

	/**
	 * Remembers whether our weapon arts were punished on a whiff or during startup. It can block
	 * an art outright or lower the willingness castPattern draws against.
	 */
	private final ArtPunishMemory artPunish = new ArtPunishMemory();

	/** Next time the brain will think. */
	private int thinkAt;

	/** Strafe direction and how long it has left on it. */
	private int strafeDir = 1;
	/**
	 * Tick at which neutral draws the strafe direction, the spacing jitter and the tip move again.
	 */
	private int strafeUntil;

	/**
	 * Random offset of up to 0.4 blocks either way, added to the wanted spacing so the bot does
	 * not sit at one exact distance.
	 */
	private double jitter;

	/**
	 * Panic lasts while this lies ahead of now. updateFear pushes it 2 ticks ahead on each tick
	 * that fear is at least 80, so panic ends within 2 ticks of fear dropping below that.
	 */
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

	/**
	 * End of the 4-tick window after a stagger in which decide tries a scared roll. It goes back
	 * to the sentinel once used or expired.
	 */
	private int scaredRollUntil = NEVER;

	/** Earliest tick of the next rare panic check. */
	private int rarePanicCheckAt = 600;

	/** The move we jumped with, or null. */
	@Nullable private Move jumpedMove;

	/**
	 * Gives a composed high-tier invader an occasional panic. It needs tier 7 or higher, a tick at
	 * or after rarePanicCheckAt, some fear, and Opponent.since confirming a hit taken within 80
	 * ticks. Once those gates pass, the window is used up whether or not panic is picked. The pick
	 * succeeds on a draw below 0.08 at tier 9 and up, or below 0.12 at tiers 7 and 8.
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
		boolean chosen = random.m_188500_() < (tier().level() >= 9 ? 0.08 : 0.12);
		if (chosen) {
			self.tally().count("fear.rare_selected");
		}
		return chosen;
	}

	/**
	 * Tick at which the opponent was last airborne through one of our contact windows; jumpedMove
	 * names the move they jumped.
	 */
	private int jumpedAt = NEVER;

	/** How much each move, by name, is still trusted; 1 when nothing was learned. */
	private final Map<String, Double> learnedLess = new HashMap<>();

	/**
	 * Stamp of the crouch whose trust was cut after our roll, so one crouch is only punished once.
	 */
	private int punishedRollCrouchAt = NEVER;
	/**
	 * Roll stamp that the delayed plain-light plan belongs to. execute drops that plan if another
	 * roll has happened since.
	 */
	private int delayedRollAutoFor = NEVER;
	/**
	 * Trust the crouch had before the cut. onWeHit puts it back, once, when that same crouch lands
	 * a hit.
	 */
	private double rollCrouchLearnBefore = 1.0;
	private boolean restoreRollCrouchOnHit;

	/**
	 * Feint timing: the bot steps in until feintInUntil, then steps back out until feintUntil. A
	 * feint starts them 6 and 14 ticks ahead.
	 */
	private int feintUntil = NEVER;

	private int feintInUntil = NEVER;

	/**
	 * A long-reaching move to space at the tip of. While it is set, neutral wants tipReach of that
	 * move instead of the personality's spacing.
	 */
	@Nullable private Move tipMove;

	/** Earliest the next drink may begin. */
	private int healReadyAt;

	/**
	 * Fear from 0 to 100, for readers outside the goal.
	 */
	public double fear() {
		return fear;
	}

	/**
	 * Stamp of our move whose chain window has already been handled, so onChainWindow runs once
	 * per move.
	 */
	private int decidedChainFor = NEVER;
	/**
	 * Start stamp of the attack already answered; answer() skips it. The stamp is put back when an
	 * answer falls through, and reset to the sentinel when a planned roll, guard or jump fails to
	 * start, so the attack can be answered again.
	 */
	private int answeredAttack = NEVER;
	private int punishedWhiff = NEVER;
	private int caughtRoll = NEVER;

	private int consideredRoll = NEVER;

	private boolean wantsRollCatch;

	/**
	 * Roll stamp that a catch plan was made against, or the sentinel when the plan came from a
	 * stagger before the roll. Once the roll appears, the plan is re-timed and bound to it.
	 */
	private int plannedRoll = NEVER;
	/**
	 * Tick of our last landed hit. A hit taken within 10 ticks of it counts as a trade.
	 */
	private int ourHitAt = NEVER;

	/**
	 * Tick of our last whiffed chain. Within 20 ticks of it, chooseFeet favours backing off when
	 * in their reach.
	 */
	private int ourWhiffAt = NEVER;

	/**
	 * Tick of the last hit we took, and how many hits came within 40 ticks of each other.
	 */
	private int tookHitAt = NEVER;
	private int hitsTakenInRow;

	/**
	 * Stamps learn() has already processed, so each roll start, roll end, attack start, stagger
	 * end, heal and jump of the opponent is counted once.
	 */
	private int seenRollStart = NEVER;
	private int seenRollEnd = NEVER;
	private int seenAttackStart = NEVER;
	private int seenStaggerEnd = NEVER;
	private int seenHeal = NEVER;
	private int seenJump = NEVER;
	/**
	 * Ends of the windows in which a panic roll, a roll attack or a punish of our whiff is watched
	 * for. A window that expires without the evidence counts against the tag.
	 */
	private int watchPanicUntil = NEVER;
	private int watchRollAttackUntil = NEVER;
	private int watchPunishUntil = NEVER;
	/**
	 * Tick their last attack ended, used to spot chained attacks and hit-and-run habits.
	 */
	private int lastTheirAttackEnd = NEVER;
	/**
	 * Tick of the last logged error, which limits error logs to one per 1200 ticks.
	 */
	private int lastError = NEVER;
	/**
	 * Tick decide last saw us staggered. For a few ticks after it the bot just stands.
	 */
	private int lastStaggeredAt = NEVER;
	/**
	 * Roll stamp whose follow-up has already been decided, so rollFollowUp runs once per roll.
	 */
	private int rollFollowFor = NEVER;
	/**
	 * Earliest think while a chain is alive. Inside a chain, neutral rethinks at most every 3
	 * ticks instead of waiting for thinkAt.
	 */
	private int chainThinkAt = NEVER;
	/**
	 * Start stamp of the attack we blocked, which punish() matches to find the blocked swing.
	 */
	private int blockedAttack = NEVER;

	/**
	 * Stamps already punished, so each blocked swing or stagger is tried only once.
	 */
	private int punishedBlock = NEVER;
	private int punishedStagger = NEVER;
	/**
	 * A clean parry lets decide punish for 40 ticks, but only this target and only once its
	 * stamina has reached zero.
	 */
	private int parryPunishUntil = NEVER;
	private UUID parryPunishTarget;

	/** The plan being tallied, to notice it being replaced or dropped. */
	@Nullable private Plan tracked;

	/**
	 * The goal claims movement, looking and jumping, so other goals that need those flags do not
	 * run alongside it.
	 */
	public DuelGoal(InvaderEntity self) {
		this.self = self;
		threats = new Threats(self);
		random = self.m_217043_();
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
	}

	/**
	 * Scanner for projectiles and aimed shots coming at the invader.
	 */
	private final Threats threats;

	/** Records damage from an attacker that is neither us nor an ally. */
	public void damageFrom(LivingEntity attacker, float damage) {
		// Damage is filed under the attacker's UUID with the current tick, for pressuredTarget to
		// weigh later.
		if (attacker != self && !self.m_7307_(attacker)) {
			pressure.hit(attacker.m_20148_(), damage, self.f_19797_);
		}
	}

	/** The candidate that pressured us most, or the current target. */
	public LivingEntity pressuredTarget(LivingEntity current, Collection<LivingEntity> candidates) {
		// Only candidates that pass the liveness, exclusion and alliance checks, lie within the
		// 144 distance threshold and are in sight may be chosen. Our maximum health and the tick
		// go along for DamagePressure to weigh.
		UUID id = pressure.choose(current == null ? null : current.m_20148_(), self.m_21233_(), self.f_19797_,
				candidateId -> candidates.stream().anyMatch(e -> e.m_20148_().equals(candidateId) && e != self && e.m_6084_()
						&& !e.m_5833_() && !self.m_7307_(e) && self.m_20280_(e) <= 144 && self.m_142582_(e)));
		// Maps the chosen id back to an entity. When the id is null or matches no candidate, the
		// current target stays.
		for (LivingEntity candidate : candidates) {
			if (candidate.m_20148_().equals(id)) {
				return candidate;
			}
		}
		return current;
	}

	/** Every half second outside the colosseum, turns to whoever pressures us most nearby. */
	private void reconsiderTarget() {
		// Runs only on ticks divisible by 10, and only when DamagePressure allows a switch. Inside
		// the colosseum the target is never changed here.
		int now = self.f_19797_;
		LivingEntity current = self.m_5448_();
		if (current == null || self.inColosseum() || now % 10 != 0
				|| !pressure.canReconsider(now)) {
			return;
		}
		LivingEntity selected = pressuredTarget(current, self.m_9236_().m_6443_(
				LivingEntity.class, self.m_20191_().m_82400_(12), entity -> entity.m_6084_()));
		// Navigation is stopped before switching, so the old path to the former target is not
		// followed.
		if (selected != current) {
			self.m_21573_().m_26573_();
			self.m_6710_(selected);
		}
	}

	/**
	 * Lets the body choose between its heavy and dual kits, passing whether an opponent attack
	 * profile is known, then returns whichever kit is active.
	 */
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
		// A hit from the very crouch whose trust onTheyHit cut puts the old trust back. The flag
		// makes this happen once.
		Body own = self.body();
		if (restoreRollCrouchOnHit && own.currentAt() == punishedRollCrouchAt && own.current() != null) {
			learnedLess.put(own.current().name(), rollCrouchLearnBefore);
			restoreRollCrouchOnHit = false;
			self.tally().count("learned.post_roll_successful_trade_restored");
		}
		// The art memory, the body and the opponent reader all learn that we landed, and ourHitAt
		// marks the tick for trade checks.
		observeCommittedArt(now, self.body());
		artPunish.landed(now);
		self.body().markLanded();
		opp.markHitByUs(now);
		ourHitAt = now;
		// A hit counts toward the pending catch only inside its window: the open tick is inclusive
		// and the end tick exclusive.
		if (catchAttempt != null && now >= catchAttemptOpen && now < catchAttemptEnd) {
			catchAttemptHit = true;
		}

	}

	/** One of their attacks landed on us. */
	public void onTheyHit(int now) {
		// A hit on us during our weapon art clears all art state. artPunish decides whether it
		// punished a whiff or interrupted the startup; those cases block the art for 60 or 30
		// seconds respectively.
		observeCommittedArt(now, self.body());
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
		// The crouch must have started within 20 ticks after our roll and still be within its
		// actionable time plus 0.1 seconds. It must have landed nothing, and we must not have hit
		// since it began.
		if (counter != null && counter.role == Move.Role.CROUCH
				&& own.currentAt() != punishedRollCrouchAt
				&& own.lastRollAt() != NEVER
				&& own.currentAt() >= own.lastRollAt() && own.currentAt() - own.lastRollAt() <= 20
				&& now >= own.currentAt() && own.elapsed() <= counter.profile.actionable + 0.1f
				&& !own.currentLanded() && ourHitAt < own.currentAt()) {
			punishedRollCrouchAt = own.currentAt();
			// Tier 7 and up keeps 0.60 of the trust, tiers 5 and 6 keep 0.80, and lower tiers
			// learn nothing. A crouch at 1.0 drops to 0.6 at tier 7, and trust never falls below
			// 0.25.
			double forget = tier().level() >= 7 ? 0.60 : tier().level() >= 5 ? 0.80 : 1.0;
			if (forget < 1.0) {
				rollCrouchLearnBefore = learned(counter);
				restoreRollCrouchOnHit = true;
				learnedLess.put(counter.name(), Math.max(0.25, rollCrouchLearnBefore * forget));
				self.tally().count("learned.post_roll_crouch_countered");
			}
		}
		opp.markTheyHitUs();
		// Hits count as in a row when each comes within 40 ticks of the previous one.
		hitsTakenInRow = Opponent.since(tookHitAt, now, 40) ? hitsTakenInRow + 1 : 1;
		tookHitAt = now;
		// A hit cuts short any drink in progress.
		if (now < healUntil) {
			healUntil = NEVER;
			self.stopDrinking();
			self.tally().count("heal.cut_by_a_hit");
		}
		// planGone runs before plan is nulled, so the drop is tallied with its reason.
		planGone("got hit");
		plan = null;
		// An air plan survives while the jump is still active, so the jump can still throw its
		// attack.
		if (!self.body().jump.active()) {
			airPlan = null;
		}

		// a trade while low on health frightens more than a plain hit
		double health = self.m_21223_() / self.m_21233_();
		boolean trade = Opponent.since(ourHitAt, now, 10);
		addFear(FEAR_HIT + (trade && health < 0.5 ? FEAR_TRADE_LOW : 0),
				trade && health < 0.5 ? "a_trade_while_low" : "a_hit");

		// hit soon after jumping with a move: use that move less
		if (jumpedMove != null && now - jumpedAt <= 20) {
			int level = tier().level();
			double forget = level >= 7 ? 0.60 : level >= 5 ? 0.80 : 1.0;
			if (forget < 1.0) {
				String id = jumpedMove.name();
				learnedLess.put(id, Math.max(0.25, learnedLess.getOrDefault(id, 1d) * forget));
				self.tally().count("learned.jumped_then_punished." + Tally.roleName(jumpedMove));
			}
			jumpedMove = null;
		}

	}

	/**
	 * Scales the amount by the tier's nerve and by two minus the health fraction, so a hit counts
	 * once at full health and twice near death. FEAR_HIT 15 at nerve 1 and half health adds 22.5.
	 * Fear caps at 100, and crossing SCARED or PANICKING is tallied on the tick of the crossing.
	 */
	private void addFear(double amount, String why) {
		double health = self.m_21223_() / Math.max(1f, self.m_21233_());
		double before = fear;
		fear = Math.min(100, fear + amount * tier().nerve() * (2 - Mth.m_14008_(health, 0, 1)));
		self.tally().count("fear.filled_by." + why);
		if (before < SCARED && fear >= SCARED) {
			self.tally().count("fear.became_scared");
		}
		if (before < PANICKING && fear >= PANICKING) {
			self.tally().count("fear.began_to_panic");
		}
	}

	/**
	 * Trust in a move, from 0.25 to 1. A null move or one nothing was learned about counts as
	 * fully trusted.
	 */
	private double learned(@Nullable Move move) {
		return move == null ? 1 : learnedLess.getOrDefault(move.name(), 1d);
	}


	/** Blocked or parried. A clean parry opens a punish window on the target. */
	public void onWeBlocked(int now, boolean parried, boolean guardBroke) {
		// Only a parry that did not break our guard opens the 40-tick punish window, and the
		// window is bound to the current target's UUID.
		self.tally().blocked(parried, guardBroke);
		if (parried && !guardBroke && self.m_5448_() != null) {
			parryPunishUntil = now + 40;
			parryPunishTarget = self.m_5448_().m_20148_();
		}
		// The attack is marked as having reached us, its start is kept for punish(), and the
		// pending plan is dropped.
		opp.markTheyHitUs();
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
		// The goal runs while a target is set, passes the liveness, exclusion and alliance checks,
		// and Matches.mayTarget allows fighting it. Continuing uses the same test.
		LivingEntity target = self.m_5448_();
		return target != null && target.m_6084_() && !target.m_5833_() && !self.m_7307_(target)
				&& Matches.mayTarget(self, target);
	}

	@Override
	public boolean m_8045_() {
		return m_8036_();
	}

	@Override
	public void m_8056_() {
		self.m_21573_().m_26573_();
	}

	@Override
	public void m_8041_() {
		// Stopping cancels any spell and clears plans, air plans, art state and jump blocks, so a
		// restarted goal starts clean. Learned opponent data survives, because it is tied to
		// readOn and only reset when the target changes.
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
		// Target reconsideration runs first, so everything after it works on the target that will
		// be fought this tick.
		reconsiderTarget();
		LivingEntity target = self.m_5448_();
		if (target == null) {
			return;
		}
		int now = self.f_19797_;
		Body body = self.body();
		Kit kit;
		// Body update, art observation and kit choice all read the invader's own weapon; any
		// failure among them skips the whole tick.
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
		// Without a kit nothing can be planned.
		if (kit == null) {
			return;
		}
		// A new target wipes every read, prediction, learned timing and plan tied to the old one,
		// and grants fresh opening probes. With openingProbes 3, a probe trait of 0.5 gives 3
		// probes and a trait of 0 gives round(1.5), which is 2.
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
			probesLeft = (int) Math.round(tier().openingProbes() * (0.5 + mind().probe));
			// The first think against a new opponent waits 10 ticks.
			thinkAt = now + 10;
		}
		// Order matters here. opp.read refreshes the opponent before finishCatchAttempt and learn
		// read it, and learning runs before decide so this tick's evidence is used at once. A
		// throw drops the plans, while the finally block still shows the brain every tick.
		try {
			opp.read(self, target, now);
			finishCatchAttempt(now);
			learn(now, kit);
			decide(now, body, kit, target);
		} catch (RuntimeException e) {
			if (now - lastError > 1200) {
				lastError = now;
				BksInvaders.LOGGER.error("[invaders] the duel brain threw; the invader carries on", e);
			}
			planGone("error");
			plan = null;
			airPlan = null;
			return;
		} finally {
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

	public boolean sneakAttack(AttackProfile attack) {
		return isSneakAttack(attack);
	}

	// -----------------------------------------------------------------
	// what is planned, and why it is given up on. None of this changes
	// what the invader does.
	// -----------------------------------------------------------------

	/** Tallies a new plan, and the one it replaced. */
	private void planned() {
		// Compares by identity: any plan object other than the tracked one counts as a
		// replacement. The new plan is then tallied as made and becomes the tracked one.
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
		// Tallies a drop only while the tracked plan is still the current one. Callers therefore
		// call it before clearing plan, and it always stops tracking.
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
		// Records the ending under the plan's kind, with the plan's own reason attached as the
		// note.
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

	/**
	 * Optional listener, shared by every invader, that receives a line of text for each threat,
	 * art and cast decision.
	 */
	public static volatile Consumer<String> threatWatch;

	/**
	 * Switches projectile dodging off for every invader.
	 */
	public static volatile boolean threatsOff;

	/**
	 * Identity of the last projectile evaluated, whether this body decided to read it, and when it
	 * was first seen.
	 */
	private int threatSeen = -1;
	private boolean threatWillDodge;
	private int threatSeenAt = NEVER;
	/**
	 * Identity of the projectile already answered, which is not answered again unless it is a
	 * lingering area.
	 */
	private int threatDoneFor = -1;
	/**
	 * A sidestep in progress walks toward sidestepYaw until this tick.
	 */
	private int sidestepUntil = NEVER;
	/**
	 * Tick an aimed shot was last seen. For 40 ticks after it, projectile reactions are one tick
	 * faster.
	 */
	private int aimSeenAt = NEVER;
	/**
	 * No new aim step is taken before this tick.
	 */
	private int aimStepUntil = NEVER;
	private float sidestepYaw;
	/**
	 * Earliest tick the next art may be cast, and the next tick at which art roles are rethought.
	 */
	private int artReadyAt;
	private int artThinkAt;
	/**
	 * Earliest retry of an art that was punished before; castPattern spaces retries 120 ticks
	 * apart.
	 */
	private int punishedArtRetryAt;
	/**
	 * Target the art state belongs to. A change of target clears it and holds arts back for 100
	 * ticks.
	 */
	private LivingEntity artFor;
	/**
	 * End of the held stance, and the tick it was entered.
	 */
	private int stanceUntil;
	private int stanceEnteredAt;
	/**
	 * Tick at which the queued stomp follow-up may be cast.
	 */
	private int artFollowAt;

    /**
     * Answers projectiles, opposing weapon arts and aimed shots. A sidestep in progress is
     * continued first. With no projectile, art reading and then aimed-line steps are tried;
     * otherwise the projectile's tags pick a roll, a step or a jump. Returns true when it moved
     * the body.
     */
    private boolean dodgeThreat(final int now, final Body body) {
        if (threatsOff) return false;
        if (now < sidestepUntil) {
            stepToward(body, sidestepYaw);
            return true;
        }
        final Tier tier = tier();
        final Threats.Incoming in = threats.scan(now);
        // An opposing weapon art is only read when no projectile is incoming.
        if (in == null && readArt(now, body, tier)) return true;
        if (in == null) {
            /* No projectile: answer an AIM instead by stepping off the aimed line,
             * checked every 5 ticks, at most once per step window, skill-gated. */
            if (now % 5 == 0 && now >= aimStepUntil) {
                final Threats.Aim aim = threats.aimedAt();
                if (aim != null) {
                    aimSeenAt = now;
                    // A successful draw, below 0.25 plus 0.7 times skill, sidesteps 90 degrees
                    // left or right of the aimed line for 10 ticks. A failed draw sets no
                    // cooldown, so it is tried again at the next 5-tick check.
                    if (random.m_188500_() < 0.25 + 0.7 * tier.skill() && body.canMove()) {
                        final float line = yawOf(aim.line());
                        final float yaw = line + (random.m_188499_() ? 90F : -90F);
                        aimStepUntil = now + 10;
                        threatStep(body, now, yaw, 10, "steps off the aimed line");
                        say(Phase.ANSWER, "steps off the line of "
                                + aim.archer().m_7755_().getString() + "'s shot");
                        if (threatWatch != null) threatWatch.accept("aim by "
                                + aim.archer().m_7755_().getString()
                                + ": steps off the line");
                        return true;
                    }
                }
            }
            return false;
        }
        final int id = in.identity();
        if (id != threatSeen) {
            /* New incoming: roll once whether this body reads it at all. Decided
             * ONCE per threat, not per tick. */
            threatSeen = id;
            threatSeenAt = now;
            // The odds are 0.35 plus 0.62 times skill, so a skill 0.5 body reads about two threats
            // in three. Bodies that miss the draw never answer that threat.
            threatWillDodge = random.m_188500_() < 0.35 + 0.62 * tier.skill();
            self.tally().count("threat.seen." + threatKey(in));
            if (!threatWillDodge) {
                self.tally().count("threat.not_seen_in_time." + threatKey(in));
                if (threatWatch != null) threatWatch.accept(threatKey(in) + " " + in.tags()
                        + ": not seen in time (tier roll)");
            }
        }
        // A shot arriving within 40 ticks of its archer being seen aiming is answered one tick
        // sooner.
        final int reaction = Math.max(0, tier.readReactionTicks()
                - (now - aimSeenAt < 40 ? 1 : 0));
        // Nothing is done if the threat was not read, if it was already answered, or before the
        // reaction time. A lingering area threat is the exception: it may be answered again 8
        // ticks later, once we are not mid-roll or can roll again.
        if (!threatWillDodge
                || (threatDoneFor == id
                && !(in.tags().contains(Threats.Tag.AREA)
                && now - threatAnsweredAt >= 8
                && (!body.inRoll() || body.rollReady())))
                || now - threatSeenAt < reaction) return false;
        final EnumSet<Threats.Tag> tags = in.tags();
        /* The answer is shaped by how the projectile arrives (its classification). */
        String how = null;
        // Bearings: path is the projectile's heading, away is a right angle off it toward the side
        // in.side() gives, and t is ticks until it arrives.
        final float path = yawOf(in.motion());
        final float away = path + 90.0F * in.side();
        final int t = in.ticks();
        // Areas are rolled out of only in the last 4 ticks. Earlier, the bot backs out along the
        // path for at most 6 ticks.
        if (tags.contains(Threats.Tag.AREA)) {
            how = t <= 4 && threatRoll(body, now, path) ? "rolls out of the lingering art"
                    : threatStep(body, now, path, Math.min(6, t + 2), "backs out of the lingering art");
        } else if (tags.contains(Threats.Tag.BEAM)) {
            how = threatRoll(body, now, away) ? "rolls out of the beam"
                    : threatStep(body, now, away, 10, "steps out of the beam");
        } else if (tags.contains(Threats.Tag.EXPLOSIVE)) {
            how = t <= 10 ? (threatRoll(body, now, path + 70.0F * in.side())
                    ? "rolls away from the blast"
                    : threatStep(body, now, path + 70.0F * in.side(), 12, "runs from the blast")) : null;
        } else if (tags.contains(Threats.Tag.WIDE) && tags.contains(Threats.Tag.LOW)) {
            how = t >= 4 && t <= 8 && startDefensiveCounterJump(now, body, body.kit(), null)
                    ? "jumps the wave" : t < 4 && threatRoll(body, now, path + 180.0F)
                    ? "rolls through the wave" : null;
        } else if (tags.contains(Threats.Tag.WIDE)) {
            how = t <= 4 && threatRoll(body, now, path + 180.0F) ? "rolls through the wave" : null;
        } else if (tags.contains(Threats.Tag.HOMING)) {
            how = t <= 4 && threatRoll(body, now, away) ? "rolls late under the homing shot" : null;
        } else if (tags.contains(Threats.Tag.FAST)) {
            how = t >= 1 && t <= 7 && threatRoll(body, now, away) ? "rolls across the arrow" : null;
        } else {
            how = t <= 4 && threatRoll(body, now, away) ? "rolls out of the shot"
                    : t <= 18 ? threatStep(body, now, away, Math.min(12, t + 4),
                    "steps out of its line") : null;
        }
        // Only a real answer marks the threat as done, so an unanswered one is tried again next
        // tick.
        if (how == null) return false;
        threatDoneFor = id;
        threatAnsweredAt = now;
        self.tally().count("threat.dodged." + threatKey(in));
        if (threatWatch != null) threatWatch.accept(threatKey(in) + " " + in.tags() + " "
                + t + " ticks out: " + how);
        say(Phase.ANSWER, how + " (" + in.what() + ")");
        return true;
    }

    /**
     * Feeds artPunish. It reports whether the base animation player runs one of our
     * bks_weapon_arts clips, and whether that clip has reached its contact start.
     */
    private void observeCommittedArt(final int now, final Body body) {
        try {
            if (body.patch() == null) return;
            final AnimationPlayer player = body.patch().getAnimator()
                    .getPlayerFor(null);
            /* A finished or empty player means no authored action is running. */
            if (player == null || player.isEmpty() || player.isEnd()
                    || player.getRealAnimation() == null) {
                return;
            }
            final StaticAnimation animation = (StaticAnimation) player.getRealAnimation().get();
            final boolean owned = animation != null && animation.getRegistryName() != null
                    && animation.getRegistryName().toString().startsWith("bks_weapon_arts:");
            final boolean contact = owned && animation instanceof AttackAnimation attack
                    && body.elapsed() >= AttackProfile
                    .of(attack, body.patch()).contactStart;
            artPunish.observe(now, owned, contact);
        } catch (RuntimeException | LinkageError ignored) {
            // Animation data can be missing or transient; a missed observation must not abort the goal.
        }
    }

    /**
     * Art id queued to follow the stomp brace, cast once artFollowAt arrives.
     */
    private String artFollow = "";
    /**
     * Clip whose contact effect is due at effectAt. Vacuum's effect fires 20 ticks after the cast,
     * provided the clip is still playing.
     */
    private String effectClip = "";
    private int effectAt;
    /**
     * Stagger or roll stamp already weighed for a wake-up art, so each opening is considered once.
     */
    private int wakeArtSeen = -1073741824;

    /**
     * A planned art against a roll: the stagger and roll stamps it was made for, the tick to
     * release it, the tick contact is expected, and when the roll is expected to start.
     */
    private record RollArt(String id, int stagger, int roll, int releaseAt,
                           int contactAt, int expectedRollAt) {}
    /**
     * After one habit roll art is planned, no other may be planned for 200 ticks.
     */
    private int habitReadyAt = -1073741824;
    private boolean chargeRollRead;

    /**
     * A roll-catch prediction. It holds the stagger and roll it belongs to (roll is the sentinel
     * while only predicted), when the roll is expected, the tick contact should land, a random
     * error in ticks, whether this tier accepted the read, and whether it came from learned panic
     * timing.
     */
    private record CatchRead(int stagger, int roll, int expectedRollAt, int contactAt, int error,
                             boolean accepted, boolean learned) {}

    /**
     * Keeps catchRead current and says whether a catch may be attempted now. A visible roll with
     * known timing gets a read at its start. From tier 5, a stagger with panic evidence and
     * learned protection gets a predicted read. A learned read stays live while the opponent is
     * idle, until 2 ticks after its expected roll.
     */
    private boolean readCatch(final int now) {
        final boolean rolling = opp.action == Opponent.Action.ROLL;
        final boolean stagger = opp.action == Opponent.Action.STAGGER;
        if (rolling && opp.knownRollTiming()) {
            if (catchRead == null || catchRead.roll() != opp.rollStartedAt) {
                final CatchRead old = catchRead;
                // Inheritance needs the same stagger stamp and a roll start within 8 ticks of the
                // predicted one; otherwise a new error and a new readChance draw are made.
                final boolean inherited = old != null && old.learned()
                        && old.roll() == -1073741824
                        && opp.staggerStartedAt == old.stagger()
                        && Math.abs(opp.rollStartedAt - old.expectedRollAt()) <= 8;
                final int error = inherited ? old.error() : catchError();
                final boolean accepted = inherited ? old.accepted()
                        : random.m_188500_() < tier().readChance();
                /* A roll that matches a learned panic prediction keeps its error and decision. */
                catchRead = new CatchRead(
                        opp.staggerStartedAt, opp.rollStartedAt, opp.rollStartedAt,
                        now + RollCatchTiming.targetTicks(opp.rollVulnerableIn(), opp.rollActionIn()),
                        error, accepted, inherited);
                // Only a genuinely new read frees the catch again; an inherited read keeps
                // catchConsumed as it was.
                if (!inherited) catchConsumed = false;
                self.tally().count("roll.catch." + (inherited ? "prediction_synchronized"
                        : accepted ? "read_selected" : "read_declined"));
            }
            // Even an accepted read waits until the roll has been seen for the tier's reaction
            // time. From tier 5 that is the faster read reaction.
            return catchRead.accepted()
                    && AttackTiming.ticks(opp.elapsed) >= (tier().level() >= 5
                    ? tier().readReactionTicks() : tier().reactionTicks());
        }
        if (tier().level() >= 5 && stagger && panicEvidence > 0
                && learnedProtection > 0.0F && Float.isFinite(opp.lockLeft)) {
            if (catchRead == null || catchRead.stagger() != opp.staggerStartedAt) {
                // The predicted start is now, plus the lock left, plus the learned panic delay,
                // minus the observation age. With 0.4, 0.1 and 0.05 seconds the roll is expected
                // 0.45 seconds ahead, and contact is timed from there through RollCatchTiming.
                final int start = now + AttackTiming.ticks(opp.lockLeft
                        + learnedPanicDelay - learnedRollObservationAge);
                // Acceptance here draws against RollCatchTiming.panicChance for the tier instead
                // of readChance, and the read is marked as learned.
                catchRead = new CatchRead(opp.staggerStartedAt, -1073741824, start,
                        start + RollCatchTiming.targetTicks(learnedProtection, learnedRollResponse),
                        catchError(), random.m_188500_() < RollCatchTiming.panicChance(tier().level()),
                        true);
                catchConsumed = false;
                self.tally().count("roll.catch.panic." + (catchRead.accepted()
                        ? "selected" : "declined"));
            }
            return catchRead.accepted();
        }
        /* A learned panic read stays live until shortly after the expected roll. */
        return catchRead != null && catchRead.learned() && catchRead.accepted()
                && opp.action == Opponent.Action.NONE
                && now <= catchRead.expectedRollAt() + 2;
    }

    /**
     * An integer error in ticks from minus radius to plus radius, for example -2 to 2 for radius
     * 2. A zero radius means exact timing.
     */
    private int catchError() {
        final int radius = RollCatchTiming.errorRadius(tier().level());
        return radius == 0 ? 0 : random.m_188503_(radius * 2 + 1) - radius;
    }

    /** Distance to the opponent's predicted position at contact, plus the learned retreat while staggered. */
    private double catchDistance(final float contactIn) {
        // While they are staggered, the learned roll retreat is added to the predicted distance,
        // so a panic roll's carry is counted before it starts.
        return opp.positionAt(contactIn).m_82554_(self.m_20182_())
                + (opp.action == Opponent.Action.STAGGER ? learnedRollRetreat : 0.0);
    }

    /**
     * Range test from our current position, with rejection tallies switched on.
     */
    private boolean catchRange(final Move move, final float time) {
        return catchRange((AttackAnimation) move.animation.get(), move.profile, time);
    }

    /**
     * Same test as the move form, for an animation and profile given directly, as weapon arts
     * need.
     */
    private boolean catchRange(final AttackAnimation animation, final AttackProfile profile,
                               final float time) {
        return catchRangeFrom(animation, profile, time, self.m_20182_(), true);
    }

    /** Range from an explicit body position; {@code record} tallies rejections. */
    private boolean catchRangeFrom(final AttackAnimation animation, final AttackProfile profile,
                                   final float time, final Vec3 origin,
                                   final boolean record) {
        // The move reaches when contactReach plus 0.3, less the 0.5 margin, covers the predicted
        // distance. A reach of 2.7 covers 2.5 blocks.
        final double distance = opp.positionAt(time).m_82554_(origin)
                + (opp.action == Opponent.Action.STAGGER ? learnedRollRetreat : 0.0);
        if (profile.contactReach() + 0.3 - 0.5 < distance) return false;
        if (!canAimAt(opp.positionAt(time)) || !self.m_142582_(opp.entity)) return false;
        // nearDistance is the closest the move is expected to bring us after its catchAdvance, but
        // never closer than the forecast body separation.
        final double nearDistance = Math.max(HumanoidSpacing.forecastSeparation(self, opp.entity),
                distance - profile.catchAdvance());
        if (opp.action == Opponent.Action.ROLL) {
            /* Half-extent of the rolling target's box along the approach direction. */
            final AABB box = opp.entity.m_20191_();
            final Vec3 displacement = opp.positionAt(time).m_82546_(origin);
            final Vec3 path = new Vec3(displacement.f_82479_, 0.0, displacement.f_82481_).m_82541_();
            // The larger of the box's two projections onto the approach line. For a 0.6 by 0.6 box
            // this is 0.3 when approaching along an axis and about 0.42 on a diagonal.
            final double radius = Math.max(
                    box.m_82362_() * 0.5 * Math.abs(path.f_82481_)
                            + box.m_82385_() * 0.5 * Math.abs(path.f_82479_),
                    box.m_82362_() * 0.5 * Math.abs(path.f_82479_)
                            + box.m_82385_() * 0.5 * Math.abs(path.f_82481_));
            // canTouchClose decides whether the swing can still touch a body that close. A near
            // distance under 1.1 is tallied as the blade's inner gap, anything else as contact
            // geometry.
            if (!profile.canTouchClose(animation, self.body().patch(), nearDistance, radius,
                    opp.bodyHeightAt(time))) {
                if (record) self.tally().count(nearDistance < 1.1
                        ? "roll.catch.rejected.inner_blade_gap"
                        : "roll.catch.rejected.contact_geometry");
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the yaw toward a position in the convention the entity faces with. When the patch
     * locks turning, the point must already lie within 20 degrees of our facing; otherwise any
     * bearing counts as aimable.
     */
    private boolean canAimAt(final Vec3 position) {
        final double dx = position.f_82479_ - self.m_20185_();
        final double dz = position.f_82481_ - self.m_20189_();
        final float yaw = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0F;
        return !self.body().patch().getEntityState().turningLocked()
                || Math.abs(Mth.m_14177_(yaw - self.m_146908_())) <= 20.0F;
    }

    /** Faces the body toward where the current target will be when the move makes contact. */
    public void aimContact(final Body body, final Move move, final float remainingLead) {
        // Only aims at the current target, and re-reads it if it was not read this tick, so the
        // prediction uses fresh motion.
        if (move == null || opp.entity == null || opp.entity != self.m_5448_()) return;
        if (opp.readAt != self.f_19797_) opp.read(self, opp.entity, self.f_19797_);
        final float lead = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
        if (!Float.isFinite(lead)) return;
        final float seconds;
        // With a remaining lead given, contact comes after that lead plus the move's own lead.
        // With a negative lead the move is already playing, so its lead is reduced by its elapsed
        // time divided by play speed, less 0.05 seconds, and never below zero.
        if (remainingLead >= 0.0F) {
            seconds = remainingLead + lead;
        } else {
            final float speed = ((AttackAnimation) move.animation.get()).getPlaySpeed(
                    body.patch(), (DynamicAnimation) move.animation.get());
            seconds = Math.max(0.0F, lead - Math.max(0.0F, body.elapsed() / speed - 0.05F));
        }
        body.face(opp.positionAt(seconds), 60.0F);
    }

    /**
     * Angle in degrees between the roll's travel and the line from its start to us: 0 means
     * rolling straight at us, 180 straight away, and about 90 across. With no roll on screen the
     * learned angle is used. A roll too short to measure, or one starting at our feet, falls back
     * to opp.rollAngle.
     */
    private float catchAngle() {
        if (opp.action != Opponent.Action.ROLL) return learnedRollAngle;
        final Vec3 start = opp.entity.m_20182_();
        final Vec3 travel = opp.positionAt(Math.max(0.1F, opp.rollActionIn())).m_82546_(start);
        final Vec3 toward = self.m_20182_().m_82546_(start);
        if (travel.m_165925_() <= 0.04 || toward.m_165925_() <= 1.0e-4) return opp.rollAngle;
        final double heading = Math.atan2(travel.f_82481_, travel.f_82479_)
                - Math.atan2(toward.f_82481_, toward.f_82479_);
        return Math.abs((float) Mth.m_14175_(Math.toDegrees(heading)));
    }

    /**
     * Rolls across us, between 50 and 130 degrees, cannot be caught with thrusts or vertical
     * swings; rolls at other angles take any sweep.
     */
    private boolean catchDirectionFits(final AttackProfile profile) {
        final float angle = catchAngle();
        final boolean lateral = angle > 50.0F && angle < 130.0F;
        return !lateral || (profile.sweep != AttackProfile.Sweep.THRUST
                && profile.sweep != AttackProfile.Sweep.VERTICAL);
    }

    /** Whether a move with the given lead, started after {@code hold} ticks, meets the read catch timing. */
    private boolean nominalCatchFits(final int now, final float lead, final int hold) {
        // With a roll on screen, RollCatchTiming.fits judges the contact time against the roll's
        // vulnerable and action times. For a predicted roll, the contact tick must lie within one
        // tick of the read's contactAt. For example, a 4-tick hold and a 0.3-second lead put
        // contact 0.5 seconds out.
        if (!Float.isFinite(lead) || catchRead == null) return false;
        final float contact = Math.max(0, hold) / 20.0F + lead;
        if (opp.action == Opponent.Action.ROLL) {
            return RollCatchTiming.fits(opp.rollVulnerableIn(), opp.rollActionIn(), contact);
        }
        return Math.abs(now + AttackTiming.ticks(contact) - catchRead.contactAt()) <= 1;
    }

    /** Timing-only wait before starting a catch; Integer.MAX_VALUE when there is nothing to time. */
    private int catchWait(final int now, final float firstContact, final int hold) {
        // Protection left is the roll's vulnerable-in time, or for a predicted roll the time until
        // its expected start plus the learned protection. The wait stops first contact from
        // arriving before protection ends and is never below hold: protection 10 ticks out with
        // first contact 6 ticks in needs a wait of at least 4.
        if (!Float.isFinite(firstContact) || catchRead == null) return Integer.MAX_VALUE;
        final float protection = opp.action == Opponent.Action.ROLL
                ? opp.rollVulnerableIn()
                : (catchRead.expectedRollAt() - now) / 20.0F + learnedProtection;
        return Math.max(hold, AttackTiming.ticks(Math.max(0.0F, protection))
                - AttackTiming.ticks(firstContact));
    }

    /**
     * A catch candidate: the kit and move, the delay in ticks before the swing or charge, and how
     * far it would carry past the roller.
     */
    private record CatchChoice(Kit kit, Move move, int delay, double overrun) {}

    /**
     * Roll stamp an approach step was taken for, so a later attack on that roll is tallied as
     * following an approach.
     */
    private int approachedRoll = -1073741824;

    /** The approach half of roll catching: when a candidate move would be out of range,
     * walk a step toward the roll's intercept point so the move can reach it in time. */
    private boolean approachCatch(final int now, final Body body,
                                  final List<CatchChoice> candidates) {
        // Only against a visible roll, with feet free, no action running, turning unlocked and
        // none of the liquid and entity-state checks set.
        if (candidates.isEmpty() || opp.action != Opponent.Action.ROLL || !body.canMove()
                || body.inAction() || body.patch().getEntityState().turningLocked()
                || self.m_20069_() || self.m_20077_() || self.m_6147_() || self.m_20159_())
            return false;
        // Time budget in ticks: up to two ticks past the error-shifted contact, but at least one
        // tick before the roll ends. One tick or less leaves no room to walk.
        final int until = Math.min(catchRead.contactAt() + catchRead.error() - now + 2,
                AttackTiming.ticks(opp.rollActionIn()) - 1);
        if (until <= 1) return false;
        final Vec3 intercept = opp.positionAt(until / 20.0F);
        // The forecast walk toward the intercept gives one position per tick for up to 12 ticks.
        // Without a distinct first step there is nowhere to go.
        final Vec3[] path = MotionForecast.walk(self, intercept, Math.min(12, until - 1));
        if (path.length < 2 || path[1] == null || path[1].m_82557_(self.m_20182_()) < 1.0e-8)
            return false;
        CatchChoice chosen = null;
        for (final CatchChoice candidate : candidates) {
            // A charged candidate spends minCharge plus 2 ticks charging in place, so only the
            // rest of its delay can be walked.
            final int setup = candidate.move.role.charged() ? candidate.kit.minCharge + 2 : 0;
            final float lead = AttackTiming.contact(
                    (AttackAnimation) candidate.move.animation.get(), body.patch());
            int delay = candidate.delay;
            /* Probe up to two extra ticks of hold that still fit the catch timing. */
            for (int extra = 1; extra <= 2 && nominalCatchFits(now, lead,
                    candidate.delay + extra); extra++) delay = candidate.delay + extra;
            // Steps available before the swing. A move that already reaches from here needs no
            // approach and is skipped.
            final int available = Math.min(path.length - 1, delay - setup);
            final float contact = delay / 20.0F + lead;
            if (available < 1 || catchDistance(contact)
                    <= candidate.move.profile.contactReach() + 0.3 - 0.5) continue;
            // The candidate counts if any forecast step within the budget brings the intercept
            // into range; preferCatch then picks among the candidates that count.
            for (int step = 1; step <= available && path[step] != null; step++) {
                if (catchRangeFrom((AttackAnimation) candidate.move.animation.get(),
                        candidate.move.profile, contact, path[step], false)) {
                    if (preferCatch(candidate, chosen)) chosen = candidate;
                    break;
                }
            }
        }
        if (chosen == null) return false;
        body.face(intercept, 60.0F);
        final Vec3 toward = intercept.m_82546_(self.m_20182_());
        final double length = toward.m_165924_();
        if (length < 1.0e-3) return false;
        // Turns the world direction into inputs relative to our facing. At yaw 0, a direction of
        // (0, 0, 1) gives forward 1 and right 0.
        final double yaw = Math.toRadians(self.m_146908_());
        final float forward = (float) ((-toward.f_82479_ * Math.sin(yaw) + toward.f_82481_ * Math.cos(yaw)) / length);
        final float right = (float) ((toward.f_82479_ * Math.cos(yaw) + toward.f_82481_ * Math.sin(yaw)) / length);
        // The step is only taken where Body.safeStep allows it.
        if (!body.safeStep(forward, right)) return false;
        self.m_6858_(false);
        body.move(forward, right, Body.Pace.WALK);
        approachedRoll = opp.rollStartedAt;
        self.tally().count("roll.catch.approach.step");
        self.tally().count("roll.catch.approach.for." + chosen.move.role.name().toLowerCase(Locale.ROOT));
        say(Phase.PUNISH, "closing for roll catch " + chosen.move.name());
        return true;
    }
    /**
     * Until this tick, chainWatch keeps trying a held-back chain step.
     */
    private int chainWatchUntil = -1073741824;
    /**
     * A committed rush, or a run-up into a jump, that rush() is driving; null when there is none.
     */
    @Nullable
    private Kind rushKind;

    /** Walks around the predicted roll exit while no catch can be thrown yet. */
    private boolean trackRollFeet(int now, Body body, Kit kit) {
        // Only for a free, grounded body that is not acting, charging, rolling or staggered, and
        // with none of the liquid and entity-state checks set.
        if (!body.canMove() || body.inAction() || body.charging() || body.inRoll() || body.staggered()
                || !self.grounded() || self.m_20069_() || self.m_20077_() || self.m_6147_() || self.m_20159_()) {
            return false;
        }
        // The point to circle is where the opponent will be when the roll becomes catchable,
        // looked up 0.05 to 1.5 seconds ahead, or where they stand now when that time is unknown.
        float remaining = opp.rollCatchIn();
        Vec3 point = Float.isFinite(remaining) ? opp.positionAt(Mth.m_14036_(remaining, 0.05F, 1.5F))
                : opp.entity.m_20182_();
        Move next = body.nextLight(now, false, false);
        double reach = next == null ? (double) kit.longestReach : next.profile.contactReach();
        // Wanted distance is our next light's reach plus 0.3, less margins of 0.5 and 0.4, and at
        // least 1.4. A reach of 2.5 wants 1.9 blocks.
        double want = Math.max(1.4, reach + 0.3 - 0.5 - 0.4);
        body.face(point, 60F);
        Vec3 offset = point.m_82546_(self.m_20182_());
        RollTrackingStep.Input step = RollTrackingStep.input(offset.f_82479_, offset.f_82481_, self.m_146908_(),
                want, strafeDir);
        // If stepping in the current strafe direction is unsafe, the other direction is tried
        // once.
        if (!body.safeStep(step.forward(), step.right())) {
            // try circling the other way before giving up
            step = RollTrackingStep.input(offset.f_82479_, offset.f_82481_, self.m_146908_(), want, -strafeDir);
            if (!body.safeStep(step.forward(), step.right())) {
                return false;
            }
        }
        self.m_21573_().m_26573_();
        self.m_6858_(false);
        body.move(step.forward(), step.right(), Body.Pace.WALK);
        self.tally().count("roll.catch.tracking_step");
        say(Phase.PUNISH, "repositioning around roll exit; no legal catch yet");
        return true;
    }

    /**
     * Horizontal and diagonal sweeps, and the colossal dash, catch across a wide arc. preferCatch
     * chooses them once a narrow catch has proved unreliable.
     */
    private boolean broadCatch(CatchChoice choice) {
        return choice.move.profile.sweep == AttackProfile.Sweep.HORIZONTAL
                || choice.move.profile.sweep == AttackProfile.Sweep.DIAGONAL
                || choice.kit.family == WeaponFamily.COLOSSAL && choice.move.role == Move.Role.DASH;
    }
    /**
     * Roll stamp, interruption flag and result key of the pending catch attempt.
     */
    private int catchAttemptRoll = -1073741824;
    private boolean catchAttemptInterrupted;
    private String catchAttemptKey;

    /**
     * Results are kept per move and per roll direction: "side" for 50 to 130 degrees, "axial"
     * otherwise.
     */
    private String catchResultKey(Move move) {
        float angle = catchAngle();
        return move.name() + (angle > 50F && angle < 130F ? "/side" : "/axial");
    }

    /**
     * Unreliable means at least two recorded attempts and fewer hits than half of them: 1 hit in 3
     * is unreliable, 2 in 4 is not.
     */
    private boolean unreliableCatch(Move move) {
        int[] result = catchResults.get(catchResultKey(move));
        return result != null && result[0] >= 2 && result[1] * 2 < result[0];
    }

    /**
     * Starting an attempt first settles the previous one. For a visible roll the window runs from
     * its vulnerable time to its action time. For a predicted roll it runs from the expected start
     * plus the learned protection to the expected start plus the learned response.
     */
    private void noteCatchAttempt(Move move, int now) {
        finishCatchAttempt(now);
        catchAttempt = move;
        catchAttemptKey = catchResultKey(move);
        if (opp.action == Opponent.Action.ROLL && approachedRoll == opp.rollStartedAt) {
            self.tally().count("roll.catch.approach.attack");
        }
        catchAttemptInterrupted = false;
        catchAttemptHit = false;
        catchAttemptRoll = opp.action == Opponent.Action.ROLL
                ? opp.rollStartedAt : -1073741824;
        catchAttemptOpen = catchAttemptRoll != -1073741824
                ? now + AttackTiming.ticks(opp.rollVulnerableIn())
                : catchRead.expectedRollAt() + AttackTiming.ticks(learnedProtection);
        catchAttemptEnd = catchAttemptRoll != -1073741824 ? now + AttackTiming.ticks(opp.rollActionIn())
                : catchRead.expectedRollAt() + AttackTiming.ticks(learnedRollResponse);
    }

    /** Records the pending catch attempt once its window has ended, unless it was interrupted. */
    private void finishCatchAttempt(int now) {
        // Nothing to settle without a pending attempt.
        if (catchAttempt == null) {
            return;
        }
        // An attempt made against a predicted roll is bound to the real roll when it appears, and
        // its window is re-measured from now.
        if (catchAttemptRoll == -1073741824 && opp.action == Opponent.Action.ROLL) {
            catchAttemptRoll = opp.rollStartedAt;
            catchAttemptKey = catchResultKey(catchAttempt);
            catchAttemptOpen = now + AttackTiming.ticks(opp.rollVulnerableIn());
            catchAttemptEnd = now + AttackTiming.ticks(opp.rollActionIn());
        }
        if (self.body().staggered() && !catchAttemptHit) {
            // Staggered before contact: not counted as a missed catch.
            catchAttemptInterrupted = true;
        }
        // The attempt stays open until its window ends.
        if (now < catchAttemptEnd) {
            return;
        }
        // Only attempts bound to a real roll and not cut short by our own stagger are counted as
        // hits or misses.
        if (catchAttemptRoll != -1073741824 && !catchAttemptInterrupted) {
            int[] result = catchResults.computeIfAbsent(catchAttemptKey, k -> new int[2]);
            if (result[0] >= 8) { // halve old counts so recent attempts weigh more
                result[0] /= 2;
                result[1] /= 2;
            }
            // Eight attempts with five hits become four and two before the new one is added.
            result[0]++;
            if (catchAttemptHit) {
                result[1]++;
            }
            self.tally().count(catchAttemptHit ? "roll.catch.observed.hit"
                    : "roll.catch.observed.failed_window");
        }
        catchAttempt = null;
    }

    /**
     * Applies rules in order and stops at the first difference. A broad move beats one that proved
     * unreliable. Charged beats uncharged. A move that does not overrun the roller beats one that
     * does. Against a side roll, broad beats narrow, and the colossal dash beats the colossal
     * crouch. Otherwise the current choice stays.
     */
    private boolean preferCatch(CatchChoice candidate, CatchChoice current) {
        if (current == null) {
            return true;
        }
        boolean currentUnreliable = unreliableCatch(current.move);
        boolean candidateUnreliable = unreliableCatch(candidate.move);
        if (currentUnreliable != candidateUnreliable) {
            if (currentUnreliable && broadCatch(candidate)) {
                return true;
            }
            if (candidateUnreliable && broadCatch(current)) {
                return false;
            }
        }
        if (candidate.move.role.charged() != current.move.role.charged()) {
            return candidate.move.role.charged();
        }
        if ((candidate.overrun > 1e-4) != (current.overrun > 1e-4)) {
            return candidate.overrun <= 1e-4;
        }
        float angle = catchAngle();
        if (angle > 50F && angle < 130F) {
            if (broadCatch(candidate) != broadCatch(current)) {
                return broadCatch(candidate);
            }
            if (candidate.kit.family == WeaponFamily.COLOSSAL
                    && current.kit.family == WeaponFamily.COLOSSAL
                    && candidate.move.role == Move.Role.DASH
                    && current.move.role == Move.Role.CROUCH) {
                return true;
            }
        }
        return false;
    }

    /** How far the move would carry past the rolling opponent at contact; 0 when not rolling. */
    private double catchOverrun(Move move, float contactIn) {
        // How far the move would carry us past the roller: the forecast body separation less the
        // distance left after the move's catch advance, never below zero.
        return opp.action == Opponent.Action.ROLL ? Math.max(0D, HumanoidSpacing.forecastSeparation(self, opp.entity) - (catchDistance(contactIn) - move.profile.catchAdvance())) : 0D;
    }

    /**
     * Picks the kit and move that best meet the predicted roll recovery; approaches when none
     * is in range.
     */
    private boolean selectCatch(int now, Body body, Kit current) {
        // No catch is looked for without an acceptable read, once one is consumed, off the ground,
        // against unsupported footing, without sight, or while a plan, roll art, stance, stomp
        // follow-up or breathing is in the way.
        if (!readCatch(now) || catchConsumed || !self.grounded()
                || !opp.supportedForCatch() || plan != null || rollArt != null || self.skillStance() != 0
                || !artFollow.isEmpty() || breathing || !self.m_142582_(opp.entity)) {
            return false;
        }
        // A left-hand combo into their stagger takes priority over waiting for a panic roll.
        if (opp.action == Opponent.Action.STAGGER && canLeftCombo(now, body)) {
            return false;
        }
        // rollIn is the number of ticks until the read's catch contact. Reads more than one tick
        // late, or over 60 ticks out, are ignored.
        int rollIn = catchRead.contactAt() - now;
        if (rollIn < -1 || rollIn > 60) {
            return false;
        }
        CatchChoice best = null;
        List<CatchChoice> far = new ArrayList<>();
        boolean waitForHeavy = false;

        for (Kit k : body.catchKits()) {
            // Each catch kit is tried. The current kit knows which heavy comes next; other kits
            // offer their base heavy.
            Move heavy = k == current ? body.nextHeavy(now) : k.heavy;
            if (heavy != null && body.attackSkillOpen()) {
                float lead = AttackTiming.contact((AttackAnimation) heavy.animation.get(), body.patch());
                // nominal is the charge that meets the contact exactly. hold adds the read's
                // error. Both go through catchWait, so first contact cannot beat the roll's
                // protection.
                int nominal = catchWait(now,
                        AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                        rollIn - AttackTiming.ticks(lead));
                int hold = catchWait(now,
                        AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                        nominal + catchRead.error());
                // A learned panic roll after a stagger may be worth waiting out for a full charge.
                if (catchRead.learned() && opp.action == Opponent.Action.STAGGER
                        && nominal > k.maxCharge + 2 && nominal <= k.maxCharge + 22
                        && !unreliableCatch(heavy) && catchRange(heavy, rollIn / 20F)
                        && keepsReserve(body, body.priceOf(heavy, k.maxCharge, k))) {
                    // A full charge that is maxCharge plus 3 to maxCharge plus 22 ticks away is
                    // worth standing still for, if the catch is reliable, in range at the
                    // predicted time and affordable.
                    waitForHeavy = true;
                }
                // Against a visible roll, a nominal charge shorter than the minimum is raised to
                // minCharge plus 2 and the hold is recomputed from it.
                if (opp.action == Opponent.Action.ROLL && nominal < k.minCharge + 2) {
                    nominal = k.minCharge + 2;
                    hold = catchWait(now,
                            AttackTiming.firstContact((AttackAnimation) heavy.animation.get(), body.patch()),
                            nominal + catchRead.error());
                }
                // Both the nominal and the error-shifted charge must lie between minCharge plus 2
                // and maxCharge plus 2 and fit the catch timing, and the charge's stamina cost
                // must leave the reserve.
                if (nominal >= k.minCharge + 2 && nominal <= k.maxCharge + 2
                        && nominalCatchFits(now, lead, nominal)
                        && hold >= k.minCharge + 2
                        && hold <= k.maxCharge + 2
                        && nominalCatchFits(now, lead, hold)
                        && keepsReserve(body, body.priceOf(heavy, hold - 2, k))) {
                    CatchChoice candidate = new CatchChoice(k,
                            heavy, hold, catchOverrun(heavy, hold / 20F + lead));
                    // Candidates in range compete for best; those out of range are kept for an
                    // approach.
                    if (catchRange(heavy, hold / 20F + lead)) {
                        if (preferCatch(candidate, best)) best = candidate;
                    } else {
                        far.add(candidate);
                    }
                }
            }

            // Lights, crouches and dashes need the chain window open, and a dash also needs free
            // feet.
            if (!body.chainOpen()) {
                continue;
            }
            Move next = body.nextLightFor(k, now, false, false);
            for (Move move : new Move[]{next, k.crouch, body.canMove() ? k.dash : null}) {
                if (move == null) {
                    continue;
                }
                float lead = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
                int nominalWait = catchWait(now, AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()),
                        Math.max(0, rollIn - AttackTiming.ticks(lead)));
                int at = catchWait(now, AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()), nominalWait + catchRead.error());
                if (nominalCatchFits(now, lead, at) && at >= 0
                        && keepsReserve(body, body.priceOf(move, 0, k))) {
                    CatchChoice candidate = new CatchChoice(k,
                            move, at, catchOverrun(move, at / 20F + lead));
                    if (catchRange(move, at / 20F + lead)) {
                        if (preferCatch(candidate, best)) best = candidate;
                    } else {
                        far.add(candidate);
                    }
                }
            }
        }
        // When waiting for a full charge beats every uncharged candidate in range, the bot stands
        // still instead of catching now.
        if (waitForHeavy && (best == null || !best.move.role.charged())) {
            body.stop();
            say(Phase.PUNISH, "waiting to charge for the learned panic roll");
            return true;
        }
        // Nothing in range: try stepping toward the intercept.
        if (best == null) {
            return approachCatch(now, body, far);
        }
        // The chosen kit must become active before its move can be used.
        if (!body.selectCatchKit(best.kit, now)) {
            return false;
        }
        Move winner = best.move;
        int atOff = best.delay;
        // A charged catch starts charging now with the chosen hold. Any other catch becomes a
        // timed plan that followPreciseCatch carries out.
        if (winner.role.charged()) {
            aimContact(body, winner, atOff / 20F);
            body.stop();
            self.m_6858_(false);
            if (body.heavy(atOff, now) == null) {
                return false;
            }
            noteCatchAttempt(winner, now);
            catchCharge = true;
            catchConsumed = true;
            remember(Kind.HEAVY);
            self.tally().count("roll.catch." + (catchRead.learned() ? "panic_heavy" : "heavy"));
            say(Phase.PUNISH, "charging for the middle of roll recovery");
        } else {
            catchMove = winner;
            catchConsumed = true;
            // plannedRoll stays the sentinel when the catch comes from a stagger prediction, which
            // tells followPreciseCatch to re-time it once the roll appears.
            plannedRoll = opp.action == Opponent.Action.ROLL ? opp.rollStartedAt : -1073741824;
            plan = new Plan(winner.role == Move.Role.CROUCH ? Kind.CROUCH
                    : winner.role == Move.Role.DASH ? Kind.RUSH_LIGHT : Kind.LIGHT, now + atOff, 0, 0F,
                    "roll catch");
            planned();
            return followPreciseCatch(now, body, opp.entity);
        }
        return true;
    }

    /**
     * Drives a pending "roll catch" plan: re-times it once the roll is seen, cancels it when the
     * prediction no longer holds, and throws the move when its time comes.
     */
    private boolean followPreciseCatch(int now, Body body, LivingEntity target) {
        // Only plans labelled "roll catch" are driven here.
        Plan pending = plan;
        if (pending == null || !"roll catch".equals(pending.why())) {
            return false;
        }
        boolean sameRoll = readCatch(now);
        Move catchMove = this.catchMove;
        float catchLead = catchMove == null ? Float.POSITIVE_INFINITY
                : AttackTiming.contact((AttackAnimation) catchMove.animation.get(), body.patch());
        // The roll has now started: re-time the plan against it.
        if (sameRoll && catchMove != null && plannedRoll == -1073741824
                && opp.action == Opponent.Action.ROLL) {
            plannedRoll = opp.rollStartedAt;
            // Re-timed against the real roll: the wait to the read's contact less the move's lead,
            // plus the read's error.
            int refreshed = now + catchWait(now,
                    AttackTiming.firstContact((AttackAnimation) catchMove.animation.get(), body.patch()),
                    catchRead.contactAt() - now - AttackTiming.ticks(catchLead)) + catchRead.error();
            plan = pending = new Plan(pending.kind(), refreshed, 0, 0F, "roll catch");
        }
        boolean changedRoll = plannedRoll != -1073741824 && plannedRoll != opp.rollStartedAt;
        // The catch is abandoned when the read no longer holds, the roll changed, the move would
        // miss, the tick has passed by more than one, stamina would break the reserve, the body
        // would throw a different move, or a threat must be dodged. In that last case dodgeThreat
        // has already moved the body.
        if (!sameRoll || changedRoll || catchMove == null
                || !catchRange(catchMove, Math.max(0, pending.at() - now) / 20F + catchLead)
                || now > pending.at() + 1
                || !keepsReserve(body, body.priceOf(catchMove, 0))
                || catchMove.role == Move.Role.DASH && (!body.canMove() || body.kit().dash != catchMove)
                || catchMove.role != Move.Role.CROUCH && catchMove.role != Move.Role.DASH
                && body.nextLight(now, false, false) != catchMove
                || dodgeThreat(now, body)) {
            planGone("catch prediction changed");
            plan = null;
            this.catchMove = null;
            catchConsumed = false;
            self.tally().count("roll.catch.stale_cancelled");
            return false;
        }
        // A kept catch stops any chain watch or rush, stands still and faces the predicted contact
        // point.
        chainWatchUntil = -1073741824;
        rushKind = null;
        self.m_6858_(false);
        body.face(opp.positionAt(Math.max(0, pending.at() - now) / 20F + catchLead), 60F);
        body.stop();
        // A crouch catch crouches for the swing and stands up after it. A dash catch sets m_6858_
        // true for the swing and false again right after.
        if (now >= pending.at()) {
            if (catchMove.role == Move.Role.CROUCH) {
                body.crouch(now);
            }
            plan = null;
            this.catchMove = null;
            if (catchMove.role == Move.Role.DASH) {
                self.m_6858_(true);
            }
            Move fired = body.light(now);
            if (catchMove.role == Move.Role.DASH) {
                self.m_6858_(false);
            }
            if (catchMove.role == Move.Role.CROUCH) {
                body.standUp();
            }
            planDone(pending, fired == null ? "action window closed" : "done");
            if (fired == null) {
                // Let a later roll be caught again.
                catchConsumed = false;
            }
            if (fired != null) {
                noteCatchAttempt(fired, now);
                self.tally().count("roll.catch." + (catchRead.learned() ? "panic_" : "")
                        + fired.role.name().toLowerCase(java.util.Locale.ROOT));
                say(Phase.PUNISH, "roll catch " + fired.name());
            }
        }
        return true;
    }
    /**
     * Whether the opponent rolled early against the move being watched.
     */
    private boolean earlyRolled;
    /**
     * The heavy being charged and the tick its charge started, so a charge released into its swing
     * still counts as one move for early-roll reads.
     */
    private Move earlyChargeMove;
    private int earlyChargeAt = -1073741824;
/**
 * Stance opener clip whose stagger follow-up may still be cast.
 */
private String stanceFollowFrom = "";
    /**
     * Art follow-up chains, ticked from decide.
     */
    private final WaterfowlChain waterfowl = new WaterfowlChain();
    private final AssignedArtChain assignedChain = new AssignedArtChain();
    /**
     * Spell timing: the next rethink, the earliest next cast, when a queued spell fires, and
     * whether a finished cast still has to set its cooldown.
     */
    private int spellThinkAt;
    private int spellReadyAt;
    private int spellAt;
    private boolean spellRecoveryPending;

    /**
     * Clears every art chain, queued follow-up, pending effect and stance.
     */
    private void clearArt() {
        waterfowl.clear();
        assignedChain.clear();
        rollArt = null;
        self.skillStance(0);
        artFollow = "";
        effectClip = "";
        stanceFollowFrom = "";
    }

    /** Whether the body's base layer is currently playing the animation registered under id. */
    private boolean playingArt(Body body, String id) {
        // Compares the playing base animation with the one registered under id; a missing player,
        // clip or accessor answers false.
        try {
            AnimationPlayer player = body.patch().getAnimator().getPlayerFor(null);
            AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(id);
            return player != null && player.getRealAnimation() != null && clip != null
                    && player.getRealAnimation().get() == clip.get();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Whether the queued spell should be cast charged.
     */
    private boolean waitingCharged;

    /**
     * Escape pearl logic, ticked from decide.
     */
    private final InvaderPearls pearls = new InvaderPearls();
    /**
     * Start stamp of their attack when it came out of a charge.
     */
    private int theirAttackFromCharge = -1073741824;

    /**
     * Picks a spell whose role fits the opponent's current action and casts it, or queues it
     * for a short wait when its timing needs one.
     */
    private boolean maybeCastSpell(int now, Body body, LivingEntity target) {
        // Casting needs spells enabled, a magic user with spells, an unstaggered body with an open
        // skill window, no plan, catch swing, stance or follow-up, no charge, no breathing, an
        // expired cooldown and sight of the target.
        if (!NpcSpells.enabled() || !self.magicUser() || self.spells().isEmpty()
            || body.staggered() || !body.skillOpen() || plan != null
            || catchMove != null || self.skillStance() != 0 || !artFollow.isEmpty()
            || body.charging() || breathing || now < spellReadyAt || !self.m_142582_(target)) {
            waitingSpell = "";
            return false;
        }
        // A queued spell survives only while a roll catch is still open.
        boolean catching = readCatch(now) && !catchConsumed;
        if (!waitingSpell.isEmpty() && !catching) waitingSpell = "";
        // While waiting for a queued spell's moment, the bot stands and faces the target.
        if (!waitingSpell.isEmpty() && now < spellAt) {
            body.stop();
            body.face(target, 30f);
            return true;
        }
        // New spells are considered every 6 ticks; a queued spell is re-checked on its own.
        if (waitingSpell.isEmpty() && now < spellThinkAt) return false;
        spellThinkAt = now + 6;
        SpellPolicy policy = SpellPolicy.current();
        List<String> choices = waitingSpell.isEmpty() ? new ArrayList<>(self.spells()) : new ArrayList<>(List.of(waitingSpell));
        // Rotating the list by a random amount varies which spell is tried first.
        if (waitingSpell.isEmpty()) Collections.rotate(choices, random.m_188503_(choices.size()));
        body.face(target, 45f);
        // The bot must face within 8 degrees before any spell is tried.
        if (Math.abs(Mth.m_14177_(body.yawTo(target) - self.m_146908_())) > 8f) return false;
        for (String id : choices) {
            SpellPolicy.Rule rule = policy.rule(id);
            if (!rule.allowed()) continue;
            // A queued spell keeps its charge choice. Otherwise a rule of fully_charged always
            // charges, and a rule of mostly_uncharged charges one time in five.
            boolean charged = !waitingSpell.isEmpty()
                ? waitingCharged
                : rule.charging().equals("fully_charged")
                    || rule.charging().equals("mostly_uncharged") && random.m_188503_(5) == 0;
            // Forecast fields by use: facts[0] is the lead, facts[3] is checked against mana,
            // facts[4] and facts[5] against the earliest and latest allowed contact, and facts[1]
            // and facts[2] feed the trade's poise check.
            double[] facts = NpcSpells.forecast(self, target, id, charged);
            if (facts == null || facts[3] > self.mana()) continue;
            double lead = facts[0], earliest = 0, deadline = Double.POSITIVE_INFINITY;
            String role = "";
            int wait = 0;
            boolean incoming = opp.action == Opponent.Action.ATTACK && opp.attack != null;
            // Roles are tried in order: a roll catch, a trade into a committed attack, punishing a
            // heal, punishing recovery, then idle roles by distance.
            if (catching && rule.has("roll_catch")) {
                boolean visible = opp.action == Opponent.Action.ROLL;
                earliest = visible ? opp.rollVulnerableIn() : Math.max(0, (catchRead.contactAt() - now) * 0.05);
                deadline = visible ? opp.rollActionIn() : earliest + Math.max(0, learnedRollResponse - learnedProtection);
                // The wait lets the earliest contact meet the roll's vulnerable time. Earliest 0.5
                // with facts[4] at 0.2 gives 6 ticks, plus the read's error; more than 40 ticks is
                // too long.
                wait = Math.max(0, (int) Math.ceil((earliest - facts[4]) * 20 - 1.0e-5) + catchRead.error());
                if (wait > 40) continue;
                role = "roll_catch";
            } else if (incoming && opp.elapsed <= opp.attack.contactEnd) {
                // Only committed attacks are traded with: heavies, air attacks, dashes, weapon
                // arts and attacks out of a charge.
                boolean committed = isTheirHeavy(opp.attack) || opp.attackFromAir
                    || opp.attack.name.contains("dash") || opp.attack.name.contains("weapon_art")
                    || opp.attack.name.contains("bks_weapon_arts") || theirAttackFromCharge == opp.attackStartedAt;
                if (!committed || !rule.has("trade") || opp.patch == null || opp.actionAnimation == null) continue;
                AttackProfile a = opp.attack;
                double speed = threatSpeed();
                // The cast must touch before they are free to act. Our poise without its swing
                // bonus, plus what the spell adds, must outlast the poise damage of their hits
                // landing first. The health lost must stay under 0.7 of our health fraction.
                if (!ArtTradeSafety.contactBeforeFreedom(facts[5], a.chain, a.skillFree, a.moveFree, opp.elapsed, speed)) continue;
                deadline = (Math.min(a.chain, Math.min(a.skillFree, a.moveFree)) - opp.elapsed) / speed - 0.05;
                double poise = SwingTradeSafety.withoutBonus(PoiseRules.currentPoise(self), body.inSwingWindow() ? body.window().bonus() : 0)
                    + facts[1];
                double spent = 0;
                float[] hits = theirHitsAhead();
                double damage = theirHitDamage() * Math.max(1, hits.length);
                for (float hit : hits) if (hit <= facts[5]) spent += PoiseRules.hitPoiseDamage(target, opp.actionAnimation.get())
                    * (facts[2] > 0 ? 0.5 : 1);
                if (!Double.isFinite(poise) || !Double.isFinite(spent) || spent > poise
                    || damage >= self.m_21223_() / self.m_21233_() * 0.7) continue;
                role = "trade";
            } else if (opp.healing && rule.has("heal_punish")) {
                role = "heal_punish";
                deadline = target.m_21212_() / 20.0;
            } else if (incoming && rule.has("recovery_punish")) {
                if (opp.patch == null || opp.actionAnimation == null) continue;
                double speed = opp.actionAnimation.get().getPlaySpeed(opp.patch, opp.actionAnimation.get());
                if (!Double.isFinite(speed) || speed <= 0) continue;
                role = "recovery_punish";
                deadline = Math.max(0, opp.attack.actionable - opp.elapsed) / speed;
            } else if (opp.action == Opponent.Action.NONE) {
                if (opp.distance < 4.0 && rule.has("keep_away")) role = "keep_away";
                else if (rule.has("ranged_attack")) role = "ranged_attack";
                else if (rule.has("general_attack")) role = "general_attack";
                else if (rule.has("chase_down") && opp.closing < -0.02) role = "chase_down";
            }
            // Timed roles must land between their earliest and deadline once the wait is added;
            // the 1e-4 margins absorb rounding.
            if ((role.equals("roll_catch") || role.equals("heal_punish") || role.equals("recovery_punish") || role.equals("trade"))
                && (facts[4] + wait * 0.05 < earliest - 1.0e-4 || facts[5] + wait * 0.05 >= deadline - 1.0e-4)) continue;
            if (role.isEmpty() || !policy.eligible(id, role, opp.distance,
                new SpellPolicy.Hit(true, true, lead + wait * 0.05, earliest, deadline), false)) continue;
            // A spell needing a wait is queued once, and the bot stands still. It is cast when its
            // turn comes, and only with a wait of one tick or less.
            if (wait > 0 && waitingSpell.isEmpty()) {
                waitingSpell = id;
                waitingCharged = charged;
                spellAt = now + wait;
                body.stop();
                return true;
            }
            if (wait > 1 || !NpcSpells.begin(self, target, id, charged)) continue;
            body.stop();
            waitingSpell = "";
            spellRecoveryPending = true;
            // The cooldown is 160 ticks from the start of the cast; decide replaces it with 160 to
            // 240 ticks from the cast's end.
            spellReadyAt = now + 160;
            if (role.equals("roll_catch")) catchConsumed = true;
            self.tally().count("spell." + role + "." + id);
            say(Phase.COMMIT, "casts " + id);
            return true;
        }
        waitingSpell = "";
        return false;
    }

    /**
     * Decides whether to use the weapon art this tick: runs queued follow-ups and contact
     * effects, manages a held stance, and otherwise picks an art role from the opponent's
     * current action.
     */
    private boolean maybeCastArt(int now, Body body, LivingEntity target) {
        // The art id comes from the policy's entry for the art the invader carries.
        String id = ArtPolicy.current().entry(self.art());
        ArtPolicy.Rule rule = ArtPolicy.current().rule(id);
        ArtPattern kind = ArtPattern.of(id);
        // An art that artPunish blocks clears all art state.
        if (artPunish.blocked(self.art(), now)) {
            clearArt();
            return false;
        }
        if (artFor != target) {
            clearArt();
            artFor = target;
            // A new target: hold arts back for a while and forget earlier wake reads.
            artReadyAt = Math.max(artReadyAt, now + 100);
            artThinkAt = 0;
            wakeArtSeen = -1073741824;
        }
        // Arts need a fitting weapon, an unstaggered body and an animation patch.
        if (kind != ArtPattern.EXCLUDED && NpcArts.fits(id, self.m_21205_()) && !body.staggered() && body.patch() != null) {
            // A Vacuum clip that is due its effect fires it once effectAt arrives, or drops it if
            // the clip stopped playing first.
            if (!effectClip.isEmpty()) {
                if (!playingArt(body, effectClip)) {
                    self.tally().count("art.effect.interrupted");
                    effectClip = "";
                } else if (now >= effectAt) {
                    boolean fired = ArtEffects.contact(self, "VACUUM");
                    effectClip = "";
                    self.tally().count(fired ? "art.vacuum.projectile" : "art.vacuum.effect_unavailable");
                }
            }
            // While the stomp brace plays, up to 28 ticks past the follow tick, the bot faces the
            // target and casts the queued art once its time comes and the skill window opens. If
            // the brace ends, the follow-up is dropped.
            if (!artFollow.isEmpty()) {
                if (playingArt(body, "bks_weapon_arts:biped/arts/stomp_brace")
                    && now <= artFollowAt + 28) {
                    body.face(target, 30f);
                    if (now >= artFollowAt && body.skillOpen()) {
                        String follow = artFollow;
                        artFollow = "";
                        return castPattern(body, target, follow, kind, now, "stomp_follow", false);
                    }
                    return true;
                }
                artFollow = "";
            }
            // No new art is started over a pending plan.
            if (plan != null) return false;
            boolean incoming = opp.action == Opponent.Action.ATTACK;
            boolean heavy = incoming && opp.attack != null && (isTheirHeavy(opp.attack)
                || theirAttackFromCharge == opp.attackStartedAt
                || opp.attack.name.contains("weapon_art") || opp.attack.name.contains("bks_weapon_arts"));
            boolean stagger = opp.action == Opponent.Action.STAGGER;
            knows(PlayerTags.Tag.PANIC_ROLLER);
            // A panic roll here is one starting within 8 ticks after their stagger ended; both it
            // and a stagger count as wake-up openings.
            boolean panicRoll = opp.action == Opponent.Action.ROLL && opp.rollStartedAt >= opp.staggerEndedAt
                && opp.rollStartedAt - opp.staggerEndedAt <= 8;
            boolean wake = stagger || panicRoll;
            // Inside a stance, the bot leaves it after stanceUntil, past 7 blocks, or off the
            // ground. Idle opponents are circled with an occasional mixup; attacks and staggers
            // are answered with the stance's attack.
            if (self.skillStance() != 0) {
                if (now <= stanceUntil && !(opp.distance > 7.0) && self.grounded()) {
                    if (!body.skillOpen()) return false;
                    if (!incoming && !stagger) {
                        // A mixup comes only after 35 ticks in the stance, on every 12th tick,
                        // within 4 blocks, and on a draw below 0.10.
                        if (now - stanceEnteredAt > 35 && now % 12 == 0
                            && opp.distance < 4.0 && random.m_188500_() < 0.10
                            && castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_mixup", true)) {
                            return true;
                        }
                        body.guard.lower();
                        body.face(target, 60f);
                        // Drift toward about 3.3 blocks while strafing around the target.
                        body.move((float) Mth.m_14008_((opp.distance - 3.3) * 0.5, -0.4, 0.4),
                            strafeDir * 0.5f, Body.Pace.WALK);
                        self.tally().count("art.stance.circle_ticks");
                        say(Phase.NEUTRAL, "circles in its stance");
                        return true;
                    }
                    // Branch 1 answers lights. Branch 2 answers staggers, and heavies when the
                    // stance is the great stance.
                    int branch = (!stagger && (kind != ArtPattern.GREAT_STANCE || !heavy)) ? 1 : 2;
                    // The reply needs 4.7 blocks or less and at least 3 ticks in a katana stance,
                    // or 6 in other stances. A failed reply ends the stance and holds arts back
                    // for 100 ticks.
                    if (opp.distance <= 4.7 && now - stanceEnteredAt >= (kind == ArtPattern.KATANA_STANCE ? 3 : 6)
                        && castPattern(body, target, kind.stanceAttack(branch), kind, now,
                        stagger ? "stance_wake" : heavy ? "stance_heavy_reply" : "stance_light_reply", true)) {
                        return true;
                    }
                    self.skillStance(0);
                    artReadyAt = Math.max(artReadyAt, now + 100);
                    return false;
                }
                self.skillStance(0);
                artReadyAt = Math.max(artReadyAt, now + 100);
                return false;
            }
            // A stance opener that is still playing is followed with branch 2 the moment they
            // stagger within 4.7 blocks.
            if (!stanceFollowFrom.isEmpty()) {
                if (!playingArt(body, stanceFollowFrom)) {
                    stanceFollowFrom = "";
                } else if (stagger && body.skillOpen() && opp.distance <= 4.7) {
                    stanceFollowFrom = "";
                    return castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_stagger_follow", true);
                }
            }
            // New arts wait for the cooldown, an open art skill window, no charge, no breathing,
            // and enough stamina for the art.
            if (now < artReadyAt || !body.artSkillOpen() || body.charging() || breathing
                || !keepsReserve(body, Body.artCost())) return false;

            // Roll catching with arts comes first, and while they roll no other art is started.
            if (learnedRollArt(now, body, target, id, kind)) return true;
            if (opp.action == Opponent.Action.ROLL) return false;

            // Stance arts enter a stance rather than attack. A stagger within 4.7 blocks is woken
            // on a draw below 0.20, once per stagger. Otherwise entry is thought about every 40
            // ticks, 1.5 to 6 blocks out, on a draw below 0.075 plus 0.075 times skill, and the
            // stance lasts 60 to 100 ticks.
            if (kind.stance() != 0) {
                if (stagger && opp.distance <= 4.7) {
                    if (wakeArtSeen == opp.staggerStartedAt) return false;
                    wakeArtSeen = opp.staggerStartedAt;
                    if (random.m_188500_() > 0.20) return false;
                    return castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_wake", true);
                }
                if (incoming || !body.canMove() || body.current() != null
                    || opp.distance > 6.0 || opp.distance < 1.5 || now < artThinkAt) return false;
                artThinkAt = now + 40;
                if (random.m_188500_() > (0.075 + 0.075 * tier().skill())) return false;
                body.guard.lower();
                self.skillStance(kind.stance());
                stanceEnteredAt = now;
                stanceUntil = now + 60 + random.m_188503_(41);
                self.tally().count("art.stance.enter");
                return true;
            }

            // Vacuum uses a fixed range; other arts use their measured timing range.
            double maxRange = kind == ArtPattern.VACUUM ? 14.0 : Arms.artTiming(id)[1];
            // Arts need the target within their range and at least 0.8 blocks away.
            if (opp.distance > maxRange || opp.distance < 0.8) return false;
            // Chasing means they are backing away faster than 0.025 per tick while more than 3
            // blocks out.
            boolean chasing = opp.closing < -0.025 && opp.distance > 3.0;
            int reaction = tier().readReactionTicks();
            // An attack younger than the reaction time has not been read yet.
            if (incoming && now - opp.attackStartedAt < reaction) return false;
            // A heal counts only after it has been seen for the reaction time, and only for
            // drinking or eating use animations.
            boolean healing = opp.healing && now - opp.healStartedAt >= reaction
                && (target.m_21211_().m_41780_() == UseAnim.DRINK || target.m_21211_().m_41780_() == UseAnim.EAT);
            boolean recovering = incoming && opp.attack != null && opp.elapsed > opp.attack.contactEnd;
            boolean priorityTrade = heavy || opp.attackFromAir
                || (incoming && opp.attack != null && (opp.attack.name.contains("dash") || opp.attack.name.contains("sprint")));
            // A probing art is safe when it cannot be jumped and they stand at least its reach
            // less 0.4 away, with a floor of 1.5 blocks.
            boolean safeProbe = false;
            try {
                var probeClip = AnimationManager.byKey(id);
                if (probeClip != null && probeClip.get() instanceof AttackAnimation a) {
                    AttackProfile profile = AttackProfile.of(a, body.patch());
                    safeProbe = !profile.jumpable() && opp.distance >= Math.max(1.5, profile.contactReach() + 0.3 - 0.7);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            // ArtRoleDecision turns the situation into a role reason and chance, or null when no
            // role fits.
            ArtRoleDecision.Choice choice = ArtRoleDecision.choose(rule, new ArtRoleDecision.Situation(
                incoming, priorityTrade, recovering, healing, chasing,
                opp.closing > 0.025 && opp.distance < theirReach() + 1.5,
                opp.action == Opponent.Action.NONE && !opp.healing, safeProbe));
            if (choice == null) return false;
            String reason = choice.reason();
            double chance = choice.chance();
            // Wake-ups are considered once per opening; other roles once per 40 ticks.
            if (wake) {
                if (wakeArtSeen == (panicRoll ? opp.rollStartedAt : opp.staggerStartedAt)) return false;
            } else if (now < artThinkAt) return false;
            artThinkAt = now + 40;
            if (wake) wakeArtSeen = panicRoll ? opp.rollStartedAt : opp.staggerStartedAt;
            // The role's chance is scaled by 0.2, so a chance of 1 casts one time in five.
            if (random.m_188500_() > chance * 0.2) return false;
            AnimationManager.AnimationAccessor<? extends StaticAnimation> acc;
            try {
                acc = AnimationManager.byKey(id);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
            // A wake art against a panic roll must make contact inside the roll's catch window.
            if (panicRoll && acc != null && acc.get() instanceof AttackAnimation attack
                && !opp.rollCatchFits(AttackProfile.of(attack, body.patch()).contactStart)) return false;
            // A stomp never starts within 0.35 seconds of their contact. It casts the brace and
            // queues the art for the follow-up delay.
            if (kind == ArtPattern.STOMP) {
                if (incoming && incomingContactSeconds() < 0.35f) return false;
                // Brace first; the art itself follows once the queued delay has passed.
                if (!castPattern(body, target, "bks_weapon_arts:biped/arts/stomp_brace", kind, now, reason, true)) return false;
                artFollow = id;
                artFollowAt = now + ArtTradeSafety.stompFollowTicks(
                    incoming ? incomingContactSeconds() : Float.POSITIVE_INFINITY);
                return true;
            }
            return castPattern(body, target, id, kind, now, reason, true);
        }
        clearArt();
        return false;
    }

    private void cancelRollArt(String why) {
        if (rollArt != null) self.tally().count("roll.art.cancelled." + why);
        rollArt = null;
    }

    /** Distance to where the opponent's roll is expected to end. */
    private double rollArtDistance() {
        // While they roll, the distance to where the roll ends; otherwise the current distance
        // plus the learned retreat.
        return opp.action == Opponent.Action.ROLL ? predictRollEnd().m_82554_(self.m_20182_()) : opp.distance + learnedRollRetreat;
    }

    /** Times an art against a habitual roll; precise reads go through {@link #preciseRollArt}. */
    private boolean learnedRollArt(int now, Body body, LivingEntity target,
                                   String id, ArtPattern kind) {
        // Needs an art whose rule has roll_catch, ground under us, supported footing and no
        // stance. Known roll timing, or tier 5 and up, goes to the precise path; lower tiers
        // without timing fall through to habits.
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
        // A habit plan is made at most once per roll or stagger, on a draw below 0.25 times
        // readChance, with at least 40 ticks between thoughts and 200 between plans.
        if (rollArt == null) {
            if (now < habitReadyAt || now < artThinkAt) return false;

            boolean habitRead = habitual
                    ? tags.has(PlayerTags.Tag.EARLY_ROLLER)
                            || tags.has(PlayerTags.Tag.PANIC_ROLLER)
                    : staggered && tags.has(PlayerTags.Tag.PANIC_ROLLER);
            if (!habitRead || learnedRollAge <= 0f) return false;
            if (habitual) {
                // A roll must be at least 2 ticks old before it is read.
                if (now - opp.rollStartedAt < 2) return false;
                if (habitRollSeen == opp.rollStartedAt) return false;
                habitRollSeen = opp.rollStartedAt;
            } else {
                if (habitStaggerSeen == opp.staggerStartedAt
                        || !Float.isFinite(opp.lockLeft)) return false;
                habitStaggerSeen = opp.staggerStartedAt;
            }
            self.tally().count("roll.art.pattern_opportunity");
            artThinkAt = now + 40;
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
            // Release wait so contactStart meets the expected catch time: an expected 0.8 seconds
            // with a contactStart of 0.45 gives 7 ticks. Waits from -1 to 40 ticks are accepted,
            // and the art must reach the roll's end.
            int wait = (int) Math.ceil((expectedRoll - profile.contactStart) * 20f - 0.001f);
            if (wait < -1 || wait > 40
                    || (habitual && !opp.rollCatchFits(profile.contactStart + Math.max(0, wait) * 0.05f))
                    || profile.contactReach() + 0.3 - 0.5 < rollArtDistance()) {
                self.tally().count("roll.art.rejected.timing_or_range");
                return false;
            }
            // For a visible roll the plan is bound to it at once. From a stagger it waits for the
            // roll, which is expected after the lock and the panic delay.
            rollArt = new RollArt(id, opp.staggerStartedAt,
                    habitual ? opp.rollStartedAt : -1073741824,
                    now + Math.max(0, wait),
                    now + Math.round(expectedRoll * 20f),
                    habitual ? opp.rollStartedAt
                            : now + Math.round((opp.lockLeft + learnedPanicDelay) * 20f));
            habitReadyAt = now + 200;
            self.tally().count("roll.art.planned." + kind.name().toLowerCase(Locale.ROOT));
        }

        RollArt pending = rollArt;
        // Any opponent action other than roll, stagger or none breaks the read.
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

        // Until release the bot stands and faces the target.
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
        // A habitual read must still fit the catch window at release.
        if (habitual && !opp.rollCatchFits(profile.contactStart)) {
            cancelRollArt("missed_window");
            return false;
        }
        // The cast either commits or is refused by castPattern's safety checks, and the plan is
        // spent either way.
        boolean committed = castPattern(body, target, id, kind, now, "learned_roll_catch", true);
        rollArt = null;
        self.tally().count(committed ? "roll.art.committed" : "roll.art.rejected.cast_safety");
        return committed;
    }

    private boolean preciseRollArt(int now, Body body, LivingEntity target,
                                   String id, ArtPattern kind) {
        // Times an art against an accepted roll-catch read the way selectCatch times a swing; a
        // stomp's lead includes the brace's follow-up delay.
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
        int stomp = kind == ArtPattern.STOMP ? ArtTradeSafety.stompFollowTicks(Float.POSITIVE_INFINITY) : 0;
        if (stomp > 0) {
            // A stomp starts with its brace; the follow-up must be open by the time the brace waits out.
            AnimationManager.AnimationAccessor<StaticAnimation> probe =
                    AnimationManager.byKey("bks_weapon_arts:biped/arts/stomp_brace");
            if (probe == null) return false;
            // The brace's skill window must be open at the follow tick, measured as the follow
            // ticks in seconds times play speed, less the transition time.
            float threshold = stomp * 0.05f * probe.get().getPlaySpeed(body.patch(), probe.get())
                    - probe.get().getTransitionTime();
            if (threshold < 0f || !Boolean.TRUE.equals(probe.get()
                    .getState(EfCompat.SKILL_OPEN, body.patch(), threshold))) return false;
            lead += stomp / 20f;
        }
        float first = AttackTiming.firstContact(attack, body.patch()) + stomp / 20f;
        // handoff is the wait that meets the read's contact, and it must fit both timing and
        // reach. wait then adds the read's error and must still fit.
        int handoff = catchWait(now, first, Math.max(0,
                catchRead.contactAt() - now - AttackTiming.ticks(lead)));
        if (profile == null || !nominalCatchFits(now, lead, handoff)
                || !catchRange(attack, profile, handoff / 20f + lead)
                || !self.m_142582_(target)) {
            cancelRollArt("timing_or_reach");
            return false;
        }
        int wait = catchWait(now, first, handoff + catchRead.error());
        if (wait < 0 || !nominalCatchFits(now, lead, wait)) return false;
        int release = now + wait;
        if (now > release + 1) { cancelRollArt("late"); return false; }
        // The plan is recorded even while waiting, so selectCatch sees that an art catch is in
        // progress.
        rollArt = new RollArt(id, catchRead.stagger(), catchRead.roll(),
                release, catchRead.contactAt() + catchRead.error(), catchRead.expectedRollAt());
        if (now < release) {
            body.stop();
            body.face(opp.positionAt(wait / 20f + lead), 60f);
            return true;
        }
        // A stomp casts its brace and queues the art for the stomp's follow-up ticks.
        boolean ok = castPattern(body, target,
                stomp > 0 ? "bks_weapon_arts:biped/arts/stomp_brace" : id,
                kind, now, "learned_roll_catch", true);
        if (ok && stomp > 0) {
            artFollow = id;
            artFollowAt = now + stomp;
        }
        rollArt = null;
        if (ok) {
            catchConsumed = true;
            self.tally().count("roll.art.committed");
        }
        return ok;
    }

    private boolean safeArtFollow(Body body, String chainId) {
        // Guards a chained follow-up. It needs the reserve, at least a quarter of health, sight,
        // reach at the art's peak, no live contact window on their side, and a safe opening
        // against their fastest reply.
        if (!keepsReserve(body, Body.artCost())) return false;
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
            // Against a roll, the art must not touch before the roll is catchable.
            if (opp.action == Opponent.Action.ROLL
                    && profile.contactStart < opp.rollCatchIn()) return false;
            if (opp.action == Opponent.Action.ATTACK && opp.attack != null
                    && opp.elapsed <= opp.attack.contactEnd) return false;

            // lockedFor is the stagger lock, or the time until their attack is actionable, or
            // nothing.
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
        // Seconds until the art's first contact. For a stomp brace this is the brace wait plus the
        // art's first contact. Clips with speed or elapsed-time modifiers count as never touching.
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
        if (clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER).isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER).isPresent())
            return Double.POSITIVE_INFINITY;
        int wait = ArtTradeSafety.stompFollowTicks(incomingContactSeconds());
        float threshold = wait * 0.05f * clip.getPlaySpeed(body.patch(), clip)
                - clip.getTransitionTime();
        if (threshold < 0f || !Boolean.TRUE.equals(clip.getState(
                EfCompat.SKILL_OPEN, body.patch(), threshold))) return Double.POSITIVE_INFINITY;
        return ArtTradeSafety.stompContactIn(wait, forward);
    }

    /** @param raceGated whether the cast pays its cost and must pass the reach and trade checks. */
    private boolean castPattern(Body body, LivingEntity target, String id, ArtPattern kind,
                                int now, String why, boolean raceGated) {
        // Any cast needs a permitted art on a fitting weapon that artPunish does not block;
        // race-gated casts also need sight of the target.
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
            // dryContact is our first contact time, used only when their attack is live.
            // incomingContact means their contact comes no later than ours, or their speed is
            // unknown.
            double dryContact = raceGated && opp.action == Opponent.Action.ATTACK
                    && opp.attack != null ? artTradeContact(body, clip.get(), kind)
                    : Double.POSITIVE_INFINITY;
            double speed = threatSpeed();
            boolean incomingContact = raceGated && opp.action == Opponent.Action.ATTACK
                    && opp.attack != null && opp.elapsed <= opp.attack.contactEnd
                    && (!Double.isFinite(speed) || speed <= 0.0
                            || opp.timeToContact() / speed <= dryContact);
            // A trade needs the trade rule and a first contact before they are free to act.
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
                    // A roll catch measures against the roll's end; other casts against their
                    // position at the art's peak.
                    double reach = "learned_roll_catch".equals(why)
                            ? rollArtDistance() : distanceAtContact(profile.peak, 0);
                    if (profile.contactReach() + 0.3 - 0.5 < reach) {
                        self.tally().count("art.rejected.out_of_reach");
                        return false;
                    }
                }
                if (kind == ArtPattern.THRUST) {
                    // A thrust must be a safe opening unless they are walking away beyond their
                    // reach, or it is a roll catch that already fits the roll's window.
                    float lockedFor = opp.action == Opponent.Action.STAGGER
                            || opp.action == Opponent.Action.ROLL
                            ? opp.lockLeft
                            : opp.action == Opponent.Action.ATTACK && opp.attack != null
                            ? Math.max(0f, opp.attack.actionable - opp.elapsed) : 0f;
                    if ("heal_punish".equals(why) && opp.healing) {
                        lockedFor = Math.max(lockedFor, target.m_21212_() / 20f);
                    }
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
                // Their hit's poise damage is checked against our current poise without the swing
                // bonus. With no hits ahead, one touch at their time to contact is assumed.
                double artPoiseDamage = opp.actionAnimation == null ? Double.NaN
                        : PoiseRules.hitPoiseDamage(target,
                                opp.actionAnimation.get());
                float[] theirTouches = theirHitsAhead();
                if (theirTouches.length == 0) {
                    theirTouches = new float[]{Math.max(0f,
                            opp.timeToContact()) / (float) speed};
                }
                // ArtTradeSafety.withstands checks the art's stage against those touches over the
                // clip's timing, and the health lost must also stay under 0.7 of our health
                // fraction.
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
                // Roll catches aim at the predicted contact point and other casts at the target,
                // both allowing a full 180-degree turn.
                body.face(opp.positionAt(AttackTiming.contact(arrival, body.patch())), 180f);
            } else {
                body.face(target, 180f);
            }
            // After a successful cast: record it in artPunish, start the follow-up chains, drop
            // the stance and any plan, and set the cooldown.
            if (!body.castArt(clip, now, raceGated)) return false;
            if (raceGated) artPunish.begin(self.art());
            artPunish.observe(now, true, false);
            waterfowl.begin(id, now, target);
            if (raceGated) assignedChain.begin(id, self, target, now);
            self.skillStance(0);
            // Remember a stance opener so its follow-up can continue from it.
            stanceFollowFrom = kind.stance() != 0 && id.endsWith("attack1") ? id : "";
            plan = null;
            // Cooldown in seconds is 16 for thrusts and stances, otherwise the art's timing times
            // 1.8, with Lion at least 16. It is stretched by 1.3 minus half the skill, with a
            // floor of 14 seconds: 16 becomes 14 seconds (280 ticks) at skill 1, and 20.8 seconds
            // (416 ticks) at skill 0.
            double artCooldown = kind == ArtPattern.THRUST ? 16.0
                    : kind.stance() != 0 ? 16.0
                    : Arms.artTiming(self.art())[0] * 1.8;
            if (kind == ArtPattern.LION) artCooldown = Math.max(16.0, artCooldown);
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
    /** The tick its feet were last freed. */
    private int feetUntil = Integer.MIN_VALUE / 2;
    /** Set when the feet come free again. */
    private boolean feetFresh;
    /**
     * Whether the body was free last tick; decide uses the change to stamp feetUntil and
     * feetFresh.
     */
    private boolean wasFree = true;
    /** No teleport before this tick. */
    private int teleportReadyAt = Integer.MIN_VALUE / 2;
    /** Stagger stamp already answered. */
    private int fearStaggerSeen = Integer.MIN_VALUE / 2;
    /** When the last fear-roll left. */
    private int fearRollAt = Integer.MIN_VALUE / 2;
    /** Art answering, for the attack currently on screen. */
    private int artSeenFor = Integer.MIN_VALUE / 2;
    /**
     * Whether this body will answer the art on screen, drawn once per attack, and whether it
     * already has.
     */
    private boolean artWillAnswer;
    private boolean artDone;
    private static final int CHAIN_WATCH_TICKS = 8;

    /**
     * Reads an opponent's weapon art and answers it by jumping, rolling or stepping away,
     * with a chance weighted by the tier's skill.
     */
    private boolean readArt(int now, Body body, Tier tier) {
        // Only attacks within 7 blocks with a known profile and animation are read.
        if (opp.action != Opponent.Action.ATTACK || opp.attack == null
                || opp.actionAnimation == null || opp.distance > 7) return false;
        String id;
        // The animation's registry name decides the source: bks_weapon_arts and bks_spellcraft
        // clips are arts, and anything else is ignored.
        try { id = String.valueOf(opp.actionAnimation.registryName()); }
        catch (RuntimeException e) { return false; }
        // Recognized by namespace.
        boolean exclusive = id.startsWith("bks_spellcraft:");
        if (!id.startsWith("bks_weapon_arts:") && !exclusive) return false;
        if (opp.attackStartedAt != artSeenFor) {
            artSeenFor = opp.attackStartedAt;
            artDone = false;
            // Decided once per attack; chance scales with the tier's skill.
            artWillAnswer = random.m_188500_() < 0.30 + 0.65 * tier.skill();
            self.tally().count("art.seen");
        }
        // Answered at most once, only if drawn, and only after the normal reaction time.
        if (!artWillAnswer || artDone
                || now - opp.attackStartedAt < tier.reactionTicks()) return false;
        // Ticks left until the art's contact starts.
        int toContact = Math.round((opp.attack.contactStart - opp.elapsed) * 20);
        if (toContact < 0) return false;
        String path = id.substring(id.indexOf(':') + 1);
        // Ground arts are recognised by words in the clip's path.
        boolean ground = path.contains("stomp") || path.contains("slam") || path.contains("shatter")
                || path.contains("quake") || path.contains("crucible") || path.contains("wave")
                || path.contains("ground") || path.contains("downward");
        String how = null;
        float away = self.body().yawTo(opp.entity) + 180;
        // Answers in order: jump a ground art 7 to 9 ticks out; roll through a non-ground art in
        // its last 4 ticks, 60 degrees off straight back; back out 10 ticks when 12 or more ticks
        // out and within 5 blocks; roll away from a ground art in its last 3 ticks.
        if (ground && toContact >= 7 && toContact <= 9
                && startDefensiveCounterJump(now, body, body.kit(), null)) {
            how = "jumps the ground art";
        } else if (!ground && toContact <= 4
                && threatRoll(body, now, away + (random.m_188499_() ? 60 : -60))) {
            how = "rolls through the art";
        } else if (toContact >= 12 && opp.distance < 5) {
            how = threatStep(body, now, away, 10, "backs out of the art");
        } else if (ground && toContact < 7 && toContact <= 3 && threatRoll(body, now, away)) {
            how = "rolls clear of the ground art";
        }
        if (how == null) return false;
        artDone = true;
        self.tally().count("art.answered");
        say(Phase.ANSWER, how + " (" + path + ")");
        if (threatWatch != null) threatWatch.accept(
                "art " + path + " " + toContact + " ticks out: " + how);
        return true;
    }

    /** A threat roll, only when a roll is affordable and the skill window is open. */
    private boolean threatRoll(Body body, int now, float toward) {
        // A threat roll also needs the skill window open and the body to accept the roll.
        return body.canAffordRoll() && body.skillOpen() && body.roll(toward, now);
    }

    /** Starts a sidestep toward {@code yaw} for {@code ticks}; null when the body cannot move. */
    @Nullable
    private String threatStep(Body body, int now, float yaw, int ticks, String how) {
        // The sidestep continues from dodgeThreat every tick until sidestepUntil.
        if (!body.canMove()) return null;
        sidestepYaw = yaw;
        sidestepUntil = now + ticks;
        stepToward(body, yaw);
        return how;
    }

    /** Walk toward a WORLD bearing, whatever the body is facing. */
    private void stepToward(Body body, float yaw) {
        // Degrees to radians. The pair is the cosine and negated sine of the bearing relative to facing. A
        // bearing straight ahead gives (1, 0), and one 90 degrees off gives a zero first part and
        // a sideways second part.
        float rel = Mth.m_14177_(yaw - self.m_146908_()) * 0.017453292F;
        body.move(Mth.m_14089_(rel), -Mth.m_14031_(rel), Body.Pace.WALK);
    }

    /** Bearing of a vector, in the convention the rest of this goal lives in. */
    private static float yawOf(Vec3 v) {
        // atan2 of z and x in degrees, less 90, which matches the yaw the rest of the goal faces
        // with.
        return (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * 57.29577951308232) - 90;
    }

    /** One key per kind of incoming threat. */
    private static String threatKey(Threats.Incoming in) {
        // The first matching tag wins, in the order beam, explosive, wave, homing, fast, lobbed.
        EnumSet<Threats.Tag> tags = in.tags();
        return tags.contains(Threats.Tag.BEAM) ? "beam"
                : tags.contains(Threats.Tag.EXPLOSIVE) ? "explosive"
                : tags.contains(Threats.Tag.WIDE) ? "wave"
                : tags.contains(Threats.Tag.HOMING) ? "homing"
                : tags.contains(Threats.Tag.FAST) ? "fast"
                : tags.contains(Threats.Tag.LOBBED) ? "lobbed" : "slow";
    }

    /** The AI's per-tick decision, checked in priority order. */
    private void decide(int now, Body body, Kit kit, LivingEntity target) {
        // A cast in progress holds still unless staggered, which cancels it.
        if (NpcSpells.busy(self)) {
            if (!body.staggered()) {
                body.stop();
                body.face(target, 30);
                say(Phase.COMMIT, "casting spell");
                return;
            }
            NpcSpells.cancel(self);
        }
        // When a cast finishes, the real cooldown of 160 to 240 ticks starts.
        if (spellRecoveryPending && !NpcSpells.busy(self)) {
            spellRecoveryPending = false;
            spellReadyAt = now + 160 + random.m_188503_(81);
        }
        // A knockdown clears plans and rushes, and rolls away if a roll is ready.
        if (body.recoveringKnockdown()) {
            clearArt();
            plan = null;
            rushKind = null;
            if (body.rollReady() && body.roll(fleeYaw(), now)) {
                self.tally().count("recovery.knockdown_roll");
                say(Phase.RECOVER, "rolls out of knockdown");
            } else {
                say(Phase.RECOVER, "recovering from knockdown");
            }
            return;
        }
        // Pearls and teleports come before anything else the body does, but pearls are never
        // thrown during a drink, and a pearl delays teleports by 400 ticks.
        if (now >= healUntil && pearls.tick(self, body, target, phase == Phase.APPROACH, now)) {
            teleportReadyAt = now + 400;
            plan = null;
            waitingSpell = "";
            say(Phase.APPROACH, "throws an escape pearl");
            return;
        }
        if (maybeTeleport(now, body, target)) return;
        // Note the tick the feet come free again.
        boolean free = body.canMove() && !body.staggered();
        if (free && !wasFree) { feetUntil = now; feetFresh = true; }
        wasFree = free;
        // Stamina, fear and the jumped-over memory update on every tick that gets past the earlier
        // branches.
        updateBreathing(body);
        updateFear(now, body);
        watchJumpedOver(now, body);
        // Landed: reset the air plan state.
        if (!body.jump.active() && !body.airborne()) {
            // Landing after a defensive jump blocks chase jumps for 40 ticks.
            if (defensiveJumpActive) {
                defensiveJumpActive = false;
                chaseJumpBlockedUntil = now + 40;
            }
            sprintAirPlan = false;
            sideAirPlan = 0;
            forwardAirPlan = 0;
            clearingAirPlan = false;
            rightJumpTravel = false;
            if (airPlan != null) {
                self.tally().count("jump.counter.landed_without_attack");
                airPlan = null;
            }
        }
        // While jumping, the bot faces and steers. A roll on their side drops the air attack, and
        // nothing else runs this tick.
        if (body.jump.active() && !body.staggered()) {
            body.face(target, 45);
            steerJump(body, kit);
            if (opp.action == Opponent.Action.ROLL) airPlan = null;
            if (body.airborne() && airPlan != null) {
                int sinceJump = now - body.jump.startedAt();
                // The air attack waits 5 ticks for a light jump against a grounded opponent and 3
                // otherwise, and needs aim within 25 degrees.
                if (sinceJump >= (airPlan == Kind.JUMP_LIGHT && !opp.attackFromAir ? 5 : 3)) {
                    // Wait until facing the target closely enough.
                    if (Math.abs(Mth.m_14177_(body.yawTo(target) - self.m_146908_())) > 25.0F) {
                        self.tally().count("jump.counter.waiting_for_aim");
                        return;
                    }
                    // A heavy is thrown only while vertical speed is above -0.05. Otherwise, or
                    // when the heavy is refused and a jump light exists, the light is thrown.
                    Move thrown = (airPlan == Kind.JUMP_HEAVY && self.m_20184_().f_82480_ > -0.05D)
                            ? body.heavy(0, now) : body.light(now);
                    if (thrown == null && airPlan == Kind.JUMP_HEAVY && kit.jump != null) {
                        thrown = body.light(now);
                    }
                    if (thrown != null) {
                        self.tally().count("jump.counter.thrown." + Tally.roleName(thrown));
                        say(Phase.COMMIT, "jump " + (thrown.role.heavy() ? "heavy" : "attack"));
                        airPlan = null;
                    } else {
                        self.tally().count("jump.counter.waiting_for_action_window");
                    } // retried next tick
                }
            }
            return;
        }
        // Refreshes catchRead every tick, even when nothing below uses it this tick.
        readCatch(now);
        if (!body.charging()) catchCharge = false;
        // While charging, the bot aims at the predicted contact and tunes the release, and nothing
        // else happens.
        if (body.charging()) {
            aimContact(body, body.chargingMove(), body.chargeLeft(now) / 20f);
            tuneCharge(now, body, kit);
            return;
        }
        // While staggered, arts are cleared and nothing else is done.
        if (body.staggered()) {
            clearArt();
            lastStaggeredAt = now;
            rushKind = null;
            say(Phase.RECOVER, "staggered");
            return;
        }
        if (!ArtPolicy.current().permits(self.art())) clearArt();
        // Art chains in progress own the tick.
        if (waterfowl.tick(self, body, target, now, artPunish)) return;
        if (assignedChain.tick(self, body, target, now, animation -> safeArtFollow(body, animation), artPunish)) return;
        int staggered = body.lastStaggeredAt();
        if (staggered != Integer.MIN_VALUE / 2 && staggered != fearStaggerSeen) {
            // A new stagger raises fear and may trigger a scared roll.
            fearStaggerSeen = staggered;
            addFear(35.0, "a_stagger");
            // Each new stagger adds 35 fear. At 50 or more a scared roll is chosen on a draw below
            // fear over 100, or a rare panic may choose it.
            if (fear >= 50.0
                            && random.m_188500_() < fear / 100.0
                    || rarePanicAfterHit(now)) {
                scaredRollUntil = now + 4;
            }
        }
        // The scared roll must happen within 4 ticks and be affordable, ready and allowed by
        // mayFearRoll; otherwise the window lapses.
        if (scaredRollUntil != Integer.MIN_VALUE / 2) {
            if (now <= scaredRollUntil && canRollNow(body) && mayFearRoll(body)) {
                if (body.skillOpen()
                        && body.roll(fleeYaw(), now)) {
                    scaredRollUntil = Integer.MIN_VALUE / 2;
                    fearRollAt = now;
                    self.tally().count("fear.rolled_out_of_the_stagger");
                    say(Phase.PANIC, "scared: rolls out of the stagger");
                    return;
                }
            } else {
                scaredRollUntil = Integer.MIN_VALUE / 2;
            }
        }
        // Against a roll, chains and rushes stop. Pending roll, guard or parry plans still run,
        // and other plans except a roll catch are dropped. Then threats, catches, arts and spells
        // are tried, and otherwise the bot tracks the roll's exit.
        if (opp.action == Opponent.Action.ROLL) {
            chainWatchUntil = Integer.MIN_VALUE / 2;
            rushKind = null;
            // Defensive plans still run through the roll; other plans, except a roll catch, are dropped.
            if (plan != null
                    && !"roll catch".equals(plan.why())) {
                if (plan.kind() == Kind.ROLL
                        || plan.kind() == Kind.GUARD
                        || plan.kind() == Kind.PARRY) {
                    if (now >= plan.at()) {
                        Plan defence = plan;
                        plan = null;
                        tracked = null;
                        execute(defence, now, body, kit, target);
                    } else {
                        holdForPlan(body);
                    }
                    return;
                }
                planGone("target started rolling");
                plan = null;
                tracked = null;
            }
            if (dodgeThreat(now, body)) return;
            if (followRollCatchPlan(now, body, kit, target)) return;
            if (considerRollCatch(now, body, kit)) return;
            if (maybeCastArt(now, body, target)) return;
            if (maybeCastSpell(now, body, target)) return;
            Move punish = body.current();
            if (punish != null && body.inAction()) aimContact(body, punish, -1);
            else if (Float.isFinite(opp.rollCatchIn()))
                body.face(opp.positionAt(Math.max(0.05f, opp.rollCatchIn())), 60);
            else body.face(target, 60);
            // A committed attack rides through the roll. Without one, the bot stands when no
            // tracking step is possible.
            if (punish != null && body.inAction() || !trackRollFeet(now, body, kit)) {
                body.stop();
                self.m_6858_(false);
                if (punish != null && body.inAction()) {
                    self.tally().count("roll.catch.following_committed_attack");
                    say(Phase.COMMIT, "following committed attack through roll");
                } else {
                    self.tally().count("roll.catch.reserved_without_attack");
                    say(Phase.PUNISH, "tracking roll; no legal catch yet");
                }
                return;
            }
            return;
        }
        // Outside a roll, defensive jump plans and roll-catch plans run first, and tier 5 and up
        // also look for predicted catches.
        if (followDefensiveJumpPlan(now, body, kit, target)) return;
        if (followRollCatchPlan(now, body, kit, target)) return;
        if (tier().level() >= 5 && plan == null && self.skillStance() == 0 && artFollow.isEmpty()
                && !breathing && body.attackSkillOpen() && (body.chainOpen() || body.skillOpen())
                && considerRollCatch(now, body, kit)) return;
        // A pending art roll catch dies when they attack or charge, or when a plan or breathing
        // takes over.
        if (rollArt != null
                && (opp.action == Opponent.Action.ATTACK || opp.action == Opponent.Action.CHARGE
                        || plan != null || breathing)) {
            cancelRollArt("opponent_changed");
        }
        if (rollArt != null && dodgeThreat(now, body)) {
            cancelRollArt("incoming_threat");
            return;
        }
        // Dodging a threat also drops any stance.
        if (dodgeThreat(now, body)) {
            self.skillStance(0);
            return;
        }
        // FrontCritical owns the tick whenever it acts.
        FrontCritical.Result critical = FrontCritical.tick(self, body, target, now);
        if (critical != FrontCritical.Result.NONE) {
            planGone("guard-break critical");
            plan = null;
            catchMove = null;
            rushKind = null;
            chainWatchUntil = Integer.MIN_VALUE / 2;
            say(Phase.PUNISH, "front critical " + critical.name().toLowerCase(Locale.ROOT));
            return;
        }
        // Punish a parry that left the target out of stamina.
        if (now <= parryPunishUntil && target.m_20148_().equals(parryPunishTarget)
                && opp.action == Opponent.Action.STAGGER && opp.staminaPoints >= 0.0d
                && opp.staminaPoints <= 0.001d && !body.guard.lockedOut(now)
                && body.chainOpen() && !body.inAction()
                && takeWindow(now, body, kit, opp.lockLeft, "punishing exhausted parry")) {
            // The exhausted-parry window is used once.
            parryPunishUntil = Integer.MIN_VALUE / 2;
            self.tally().count("parry.exhausted.attack_fallback");
            return;
        }
        if (maybeCastSpell(now, body, target)) return;
        // Answers need no stance, no queued follow-up and an open skill window. A swing locked in
        // recovery passes fromRecovery.
        if (self.skillStance() == 0 && artFollow.isEmpty()
                && body.skillOpen() && opp.action == Opponent.Action.ATTACK
                && answer(now, body, kit, body.inAction() && !body.chainOpen() && body.feetLocked())) return;
        if (maybeCastArt(now, body, target)) return;
        // One follow-up is chosen per move at its chain window.
        if (body.current() != null && body.chainOpen() && decidedChainFor != body.currentAt()) {
            decidedChainFor = body.currentAt();
            if (onChainWindow(now, body, kit)) return;
        }
        // Locked in our own swing, the bot keeps aiming, and only a roll answer can break out.
        if (body.inAction() && !body.chainOpen() && body.feetLocked() && !body.canJumpNow()) {
            if (body.current() != null && body.swinging()) aimContact(body, body.current(), -1);
            else body.face(target, 60);
            if (body.skillOpen()
                    && canRollNow(body)
                    && answer(now, body, kit, true)) return;
            return;
        }
        // For half the reaction time after a stagger, and at least one tick, the bot stands still.
        if (now - Math.max(lastStaggeredAt, body.lastStaggeredAt()) <= Math.max(1, tier().reactionTicks() / 2)) {
            body.stop();
            say(Phase.RECOVER, "getting its feet back");
            return;
        }

        body.face(target, 45);
        // A watched chain step or a committed rush comes before the roll follow-up.
        if (chainWatch(now, body, kit)) return;
        // A rush gives way when their attack needs an answer.
        if (rushKind != null) {
            if (answer(now, body, kit, false)) {
                rushKind = null;
                return;
            }
            if (rush(now, body, kit, target)) return;
        }
        if (rollFollowUp(now, body, kit, target)) return;
        // With the guard up and no plan: answer, punish, or shuffle sideways behind the guard.
        if (body.guard.up() && plan == null) {
            if (!answer(now, body, kit, false) && !punish(now, body, kit, target)) {
                body.move(0, strafeDir * 0.25f, Body.Pace.WALK);
                say(Phase.ANSWER, "behind the guard");
                return;
            }
            return;
        }
        // A roll catch made against a roll that is no longer happening is dropped.
        if (plan != null && "roll catch".equals(plan.why())) {
            if (opp.rollStartedAt != plannedRoll
                    || (opp.action != Opponent.Action.ROLL && opp.action != Opponent.Action.NONE)) {
                planGone("roll changed");
                plan = null;
                self.tally().count("roll.catch.stale_cancelled");
            }
        }
        // A pending plan can be replaced by an answer to a new attack.
        if (plan != null && answer(now, body, kit, false)) return;
        // A plan more than 6 ticks past its tick is dropped.
        if (plan != null && now > plan.at() + 6) {
            planGone("moment passed");
            plan = null;
        }
        if (plan != null) {
            if (now >= plan.at()) {
                Plan p = plan;
                tracked = null;
                plan = null;
                execute(p, now, body, kit, target);   // starts it THIS tick
            } else {
                holdForPlan(body);
            }
            return;
        }
        // The remaining order: finish a drink, panic, jump their charge, answer, punish, heal,
        // then neutral.
        if (now < healUntil) { drinking(now, body); return; }
        if (self.drinkPose()) self.stopDrinking();
        if (now < panicUntil && panic(now, body, kit, target)) return;
        if (plan == null && jumpTheirCharge(now, body, kit, target)) return;
        if (answer(now, body, kit, false)) return;
        if (punish(now, body, kit, target)) return;
        if (heal(now, body)) return;
        neutral(now, body, kit, target);
    }

    /** Keeps a jump plan while the answered attack is still live; drops it otherwise. */
    private boolean followDefensiveJumpPlan(int now, Body body, Kit kit, LivingEntity target) {
        // Only jump plans are handled here.
        Plan p = plan;
        if (p == null || (p.kind() != Kind.JUMP && p.kind() != Kind.JUMP_LIGHT
                && p.kind() != Kind.JUMP_HEAVY)) return false;
        // The plan stands only while the attack it answered is still before its contact end, and
        // at most 6 ticks past its own tick.
        boolean sameAttack = opp.action == Opponent.Action.ATTACK && opp.attack != null
                && opp.attackStartedAt == answeredAttack && opp.elapsed <= opp.attack.contactEnd;
        if (!sameAttack || now > p.at() + 6) {
            planGone(sameAttack ? "moment passed" : "incoming attack changed");
            plan = null;
            answeredAttack = Integer.MIN_VALUE / 2;
            return false;
        }
        chainWatchUntil = Integer.MIN_VALUE / 2;
        rushKind = null;
        body.face(target, 45);
        self.tally().count("jump.plan.kept_before_followup");
        if (now >= p.at()) {
            tracked = null;
            plan = null;
            execute(p, now, body, kit, target);
        } else {
            holdForPlan(body);
        }
        return true;
    }

    /**
     * Stamp of the move a chain watch was set for, and whether its throw must pass the keep rule.
     */
    private int chainWatchFor = Integer.MIN_VALUE / 2;
    private boolean chainWatchKeeps = true;
    /**
     * Tick the rush began; rushes expire after 30 ticks.
     */
    private int rushStart;

    /**
     * Rush start of a run planned out of a roll, kept to tally when that run is thrown.
     */
    private int postRollRushAt = Integer.MIN_VALUE / 2;

    // tuning ────────────────────────────────────────────────────────────────────────────────────

    private static final double PAIN_NEVER_TRADES = 3.0;

    private static final double PAIN_DOES_NOT_CARE = 0.2;

    // chain ─────────────────────────────────────────────────────────────────────────────────────

    /** Watching a held-back chain step: throws the next light once it is allowed. True when it was thrown. */
    private boolean chainWatch(int now, Body body, Kit kit) {
        // The watch ends after its time runs out, once the chain resets, on a charge, or while
        // breathing.
        if (chainWatchUntil == Integer.MIN_VALUE / 2) return false;
        if (now > chainWatchUntil || body.counter() == 0 || body.charging() || breathing) {
            self.tally().count(now > chainWatchUntil ? "chain.watch.ran_out" : "chain.watch.ended_otherwise");
            chainWatchUntil = Integer.MIN_VALUE / 2;
            return false;
        }

        if (opp.action == Opponent.Action.ROLL || !body.chainOpen()) return false;

        var light = body.nextLight(now, false, false);
        if (light == null || !lands(light) || !mayThrow(light, 0f, chainWatchKeeps)) return false;
        body.face(opp.entity, 60f);
        var dealt = body.light(now);
        if (dealt == null) return false;
        chainWatchUntil = Integer.MIN_VALUE / 2;
        remember(Kind.LIGHT);
        self.tally().count("chain.next.string_light_on_the_watch");
        say(Phase.PRESSURE, "string " + dealt.name());
        return true;
    }

    /**
     * Whether a left-hand follow-up fits into the stagger our right-hand hit caused: it must make
     * contact inside the remaining lock with the tier's margin, land, leave the stamina reserve and
     * have a line of sight.
     */
    private boolean canLeftCombo(int now, Body body) {
        var left = body.nextLeft(now);
        var was = body.current();
        return opp.action == Opponent.Action.STAGGER && body.currentLanded() && left != null
                && body.leftOpen() && was != null && !was.offhand()
                && body.causedRightStagger(opp.entity, opp.staggerStartedAt)
                && AttackTiming.firstContact((AttackAnimation) left.animation.get(), body.patch()) + tier().comboMargin() < opp.lockLeft
                && lands(left) && keepsReserve(body, body.priceOf(left, 0)) && self.m_142582_(opp.entity);
    }

    /**
     * The chain window after one of our attacks: continue the string, combo into a stagger, delay,
     * or stop and decide what to do instead. Returns true when something was started.
     */
    private boolean onChainWindow(int now, Body body, Kit kit) {
        Personality mind = mind();
        Tier tier = tier();
        boolean landed = body.currentLanded();
        var was = body.current();

        self.tally().count("chain.window");
        self.tally().count("chain.window_after_" + (landed ? "a_hit" : "a_whiff") + "." + (was == null ? "?" : Tally.roleName(was)));
        if (forceLog) {
            BksInvaders.LOGGER.info("[duel {}] chain window of {}: landed={} opp={} lock={}",
                    self.m_19879_(), body.current() == null ? "?" : body.current().name(), landed,
                    opp.action, String.format(Locale.ROOT, "%.2f", opp.lockLeft));
        }

        if (landed && opp.action == Opponent.Action.STAGGER) {
            if (canLeftCombo(now, body)) {
                body.face(opp.entity, 180f);
                var thrown = body.left(now);
                if (thrown != null) {
                    self.tally().count("chain.next.offhand_true_combo");
                    say(Phase.COMMIT, "left-hand follow-up during our right-hand stagger");
                    return true;
                }
            }

            // Pick the most damaging follow-up that still peaks inside their stagger.
            float lock = opp.lockLeft;
            Move best = null;
            float bestValue = 0;
            boolean bestHeavy = false;

            var light = body.nextLight(now, false, false);
            if (light != null && lands(light) && lock - light.profile.peak >= tier.comboMargin()) {
                best = light;
                bestValue = light.damage;
            }

            var heavy = body.nextHeavy(now);
            if (heavy != null && lands(heavy, Kit.chargeLead(kit.minCharge) + heavy.profile.peak, 0.0)) {
                float heavyPeak = Kit.chargeLead(kit.minCharge) + heavy.profile.peak;
                if (lock - heavyPeak >= tier.comboMargin() && heavy.damage > bestValue) {
                    best = heavy;
                    bestValue = heavy.damage;
                    bestHeavy = true;
                }
            }

            if (best != null && random.m_188500_() > tier.mistakeChance()) {
                var thrown = bestHeavy ? body.heavy(0, now) : body.light(now);
                if (thrown != null) {
                    self.tally().count("chain.next.true_combo");
                    say(Phase.COMMIT, "true combo " + thrown.name());
                    return true;
                }
            }

            if (knows(PlayerTags.Tag.PANIC_ROLLER)) {
                self.tally().count("chain.next.wait_for_their_panic_roll");
                self.tally().count("chain.stopped");
                say(Phase.PUNISH, "waiting for the panic roll");
                return false;
            }
        }

        float coming = incomingContactSeconds();
        boolean threatened = opp.action == Opponent.Action.ATTACK && opp.attack != null
                && Float.isFinite(coming) && coming >= -0.05F && theyReach(coming);

        var next = body.nextLight(now, false, false);
        boolean last = next != null && next.index == kit.lights.size() - 1 && !next.loops();
        String stop = null;
        if (breathing) stop = "breathing";
        else if (last && !landed && random.m_188500_() < 0.3 * tier.skill()) stop = "a finisher into nothing";
        else if (opp.action == Opponent.Action.ROLL) stop = "their roll (watching for its end)";
        else if (next != null && random.m_188500_() > learned(next)) stop = "it learned you jump that one";
        boolean watchTheRoll = stop != null && stop.startsWith("their roll");

        if (stop == null) {
            boolean heavyView = landed && kit.heavy != null && body.skillOpen()
                    && lands(kit.heavy, Kit.chargeLead(kit.minCharge) + kit.heavy.profile.contactStart, 0.0)
                    && random.m_188500_() < 0.15 + 0.45 * mind.heavy
                        + (opp.guarding ? 0.15 : 0.0)
                        - repeats(Kind.HEAVY) * 0.08;

            // Sometimes hold the next light for a few ticks instead of throwing it at once.
            double waitOdds = 0.1 + 0.2 * mind.patience + (knows(PlayerTags.Tag.EARLY_ROLLER) ? 0.3 : 0);
            if (!heavyView && !threatened && next != null
                    && opp.action != Opponent.Action.STAGGER && random.m_188500_() < waitOdds) {
                int hold = 3 + random.m_188503_(5);
                plan = new Plan(Kind.STRING, now + hold, 0, 0f, "delayed string");
                planned();
                self.tally().count("chain.next.delayed_string");
                say(Phase.PRESSURE, "delaying the string " + hold + "t");
                return true;
            }

            Move cancel = null;
            boolean heavyGrounded = false;
            var keeps = keepsRule();
            if (heavyView && kit.heavy != null && mayThrow(kit.heavy, Kit.chargeLead(kit.minCharge), keeps)) {
                heavyGrounded = true;
                cancel = body.heavy(kit.minCharge + 2 + random.m_188503_(3), now);
            }
            if (cancel == null && next != null && lands(next) && mayThrow(next, 0f, keeps)) {
                cancel = body.light(now);
            }
            if (cancel != null) {
                remember(cancel.role.heavy() ? Kind.HEAVY : Kind.LIGHT);
                self.tally().count(cancel.role.heavy() ? "chain.next.heavy_end" : "chain.next.string_light");
                say(Phase.PRESSURE, "string " + cancel.name());
                return true;
            }
            stop = next == null ? "no next light"
                    : !lands(next) ? "would not land"
                    : !mayThrow(next, 0f, keeps) ? "the rule (would be staggered first)"
                    : heavyGrounded ? "the heavy and the light were refused by the body"
                    : "the light was refused by the body";
            watchTheRoll = next != null;
            chainWatchKeeps = keeps;
        } else {
            chainWatchKeeps = true;
        }

        // Keep trying the held-back step for a few ticks (see chainWatch).
        if (watchTheRoll) {
            chainWatchFor = body.currentAt();
            chainWatchUntil = now + 8;
        }
        self.tally().count("chain.stopped");
        self.tally().count("chain.stop_reason." + stop.replaceAll("[^A-Za-z0-9%]+", "_"));
        if (!landed) { ourWhiffAt = now; watchPunishUntil = now + 20; }

        if (threatened && answer(now, body, kit, false)) {
            self.tally().count("chain.then.answered_their_attack");
            return true;
        }
        boolean they = opp.action != Opponent.Action.STAGGER && opp.action != Opponent.Action.ROLL
                && opp.distance <= theirReach() + 0.3;
        if (they) {
            if (body.canRaiseGuard() && random.m_188500_() < mind.guard && body.raiseGuard(now, 12)) {
                self.tally().count("chain.then.guard_out");
                say(Phase.ANSWER, "guard out of the chain");
                return true;
            }
            if (body.canAffordRoll() && body.stamina() > 18.0 * tier.staminaReserve() - 0.01f
                    && random.m_188500_() < 0.3 + 0.5 * (1 - mind.aggression)
                    && body.roll(rollYaw(null, false), now)) {
                self.tally().count("chain.then.roll_out");
                say(Phase.ANSWER, "roll out of the chain");
                return true;
            }
        }
        if (random.m_188500_() < 0.3 + 0.6 * mind.aggression && commit(now, body, kit, "out of the chain")) {
            self.tally().count("chain.then.went_first_again");
            return true;
        }
        self.tally().count("chain.then.nothing");
        thinkAt = Math.max(thinkAt, now + (int) Math.round(4 + 18 * mind.patience));
        chainThinkAt = thinkAt;
        return false;
    }

    /**
     * An attack right out of our own roll: a crouch light, a heavy, a jump attack, a delayed plain
     * light or a running attack, picked by weight. Runs at most once per roll.
     */
    private boolean rollFollowUp(int now, Body body, Kit kit, LivingEntity target) {
        if (breathing || body.counter() != 0 || !body.inPostDodgeWindow(now)) return false;
        if (rollFollowFor == body.lastRollAt()) return false;
        if (!(body.chainOpen() || body.attackSkillOpen())) return false;
        rollFollowFor = body.lastRollAt();

        Personality mind = mind();
        boolean pressure = opp.action == Opponent.Action.ATTACK || opp.action == Opponent.Action.CHARGE;
        double chance = 0.15 + 0.50 * mind.counter + 0.25 * mind.aggression + (pressure ? 0.20 : 0.0);
        if (opp.action == Opponent.Action.ROLL || random.m_188500_() >= chance) return false;

        var keeps = keepsRule();
        float heavyLead = Kit.chargeLead(kit.minCharge);
        double crouch = body.chainOpen() && kit.crouch != null && lands(kit.crouch)
                && mayThrow(kit.crouch, 0f, keeps) ? 1.0 : 0;
        double heavy = body.attackSkillOpen() && kit.heavy != null && lands(kit.heavy, heavyLead + kit.heavy.profile.peak, 0.0)
                && mayThrow(kit.heavy, heavyLead, keeps)
                ? 0.30 + 0.7 * mind.heavy : 0.0;
        double jump = pressure && body.canJumpNow() && chaseJumpAllowed(now) && kit.jump != null && opp.distance >= 1.2
                && lands(kit.jump, 0.25f + kit.jump.profile.peak, 2.0) && mayThrow(kit.jump, 0.25f, keeps)
                ? 0.20 + 0.6 * mind.jump : 0.0;
        crouch *= learned(kit.crouch);
        heavy *= learned(kit.heavy);
        jump *= learned(kit.jump);

        // A plain light instead of the roll attack, thrown once the roll's post-roll ticks are over.
        int autoAt = Math.max(now + 1, body.lastRollAt() + 20 + 1);
        float autoWait = (autoAt - now) * 0.05f;
        Move ordinary = kit.light(0);
        double auto = plan == null && learned(kit.crouch) < 0.75 && ordinary != null && autoWait <= 0.5f
                && body.chainOpen()
                && lands(ordinary, autoWait + AttackTiming.firstContact((AttackAnimation) ordinary.animation.get(), body.patch()), 0.0)
                && mayThrow(ordinary, autoWait, keeps) ? 1.4 * (1.0 - learned(kit.crouch)) : 0;
        double runLight = postRollRushWeight(body, kit.dash, keeps, 0.25 + 0.65 * mind.aggression);
        double runHeavy = postRollRushWeight(body, kit.runHeavy, keeps, 0.15 + 0.45 * mind.heavy);

        double total = crouch + heavy + jump + auto + runLight + runHeavy;
        double pick = random.m_188500_() * total;
        if (total <= 0) return false;

        body.face(target, 180f);
        if (pick < crouch) {
            var thrown = body.light(now);
            if (thrown != null) { remember(Kind.CROUCH); say(Phase.PUNISH, "roll attack " + thrown.name()); return true; }
            return false;
        }
        if (pick < crouch + heavy) {
            var thrown = body.heavy(kit.minCharge + 2, now);
            if (thrown != null) { remember(Kind.HEAVY); say(Phase.PUNISH, "heavy out of the roll"); return true; }
            return false;
        }
        if (pick >= crouch + heavy + jump + auto) {
            rushKind = pick < crouch + heavy + jump + auto + runLight ? Kind.RUSH_LIGHT : Kind.RUSH_HEAVY;
            rushStart = now;
            postRollRushAt = now;
            body.standUp();
            body.move(1f, 0f, Body.Pace.SPRINT);
            remember(rushKind);
            self.tally().count("roll.followup.running_planned");
            say(Phase.PUNISH, "running attack out of the roll");
            return true;
        }
        if (pick >= crouch + heavy + jump && auto > 0) {
            body.standUp();
            self.m_6858_(false);
            delayedRollAutoFor = body.lastRollAt();
            plan = new Plan(Kind.LIGHT, autoAt, 0, 0f, "vary punished roll opener with auto");
            self.tally().count("roll.followup.delayed_auto_planned");
            say(Phase.PUNISH, "waiting for normal auto after countered roll opener");
            return true;
        }
        if (startCounterJump(now, body, body.kit(), null)) {
            remember(airPlan);
            self.tally().count("roll.followup.jump_started");
            say(Phase.PUNISH, "jump attack out of the roll");
            return true;
        }
        return false;
    }

    /**
     * The weight of a running attack out of the roll: zero when the move is missing, the opponent
     * is too close or too far, the stamina reserve would break, or it would not land.
     */
    private double postRollRushWeight(Body body, @Nullable Move move, boolean keeps, double weight) {
        if (move == null || opp.distance < 2.5
                || !keepsReserve(body, body.priceOf(move, 0))) return 0;
        double gap = Math.max(0, opp.distance - (move.profile.reach + 0.3
                - escape(move.profile.contactStart)));
        if (gap > 4.5) return 0;
        // Time to run the gap before the attack starts.
        float lead = (float) Math.max(0.1, gap / 0.28 / 20.0);
        return lands(move, lead + move.profile.peak, gap)
                && mayThrow(move, lead, keeps) ? weight * learned(move) : 0;
    }

    /**
     * Times the release of a held heavy: against a read roll it is held so contact meets the end of
     * the roll, against an incoming attack that would hit first it is released at once.
     */
    private void tuneCharge(int now, Body body, Kit kit) {
        Move move = body.chargingMove();
        if (move == null) {
            return;
        }

        if (tier().level() >= 5 && readCatch(now)) {
            if (!catchCharge) {
                if (catchConsumed) return;
            }

            float contact = AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
            int lock = catchWait(now,
                    AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch()),
                    Math.max(0, catchRead.contactAt() - now - AttackTiming.ticks(contact)));
            int hold = Math.max(0, lock + catchRead.error());
            float predicted = hold / 20f;
            if (nominalCatchFits(now, contact, lock) && catchRange(move, predicted + contact)) {
                boolean fullSwing = body.releaseExactlyAfter(now, hold);
                catchConsumed = true;
                catchCharge = true;
                self.tally().count(fullSwing ? "roll.catch.held_heavy.aligned"
                        : "roll.catch.held_heavy.charge_limit");
            }
            return;
        }

        if (tier().level() >= 5 && opp.action == Opponent.Action.ROLL) {
            return;
        }

        if (opp.action == Opponent.Action.ROLL) {

            if (chargeRollSeen != opp.rollStartedAt) {
                chargeRollSeen = opp.rollStartedAt;
                chargeRollRead = random.m_188500_() < tier().readChance();
            }
            if (!chargeRollRead) return;
            if (now - opp.rollStartedAt < 2) return;
            var track = predictRollEnd();
            if (!reaches(move, track.m_82554_(self.m_20182_()), 0)) {
                self.tally().count("roll.catch.held_heavy.out_of_reach");
                return;
            }

            float lead = move.profile.contactStart;
            int ticks = Math.max(0, (int) Math.ceil((opp.rollCatchIn() - lead) * 20 - 0.001f));
            int before = body.chargeLeft(now);
            boolean aligned = body.releaseAfter(now, ticks);
            if (body.chargeLeft(now) > before) {
                self.tally().count("roll.catch.held_heavy.delayed");
            }
            if (!aligned) {
                self.tally().count("roll.catch.held_heavy.charge_limit");
            }

            say(Phase.PUNISH, "holding for roll recovery");
        } else if (opp.action == Opponent.Action.ATTACK) {

            if (incomingContactSeconds() < AttackTiming.firstContact((AttackAnimation) move.animation.get(), body.patch())) {
                body.releaseNow(now);
            }
        }
    }

    private record Outcome(boolean delivers, boolean interrupts, int before, int after, boolean staggeredAfter,
            boolean kills) {
        int taken() {
            return before + after;
        }
    }

    private int theirChargeStartedAt = -1073741824;
    private int chargeJumpDecided = -1073741824;
    private boolean chargeJumpWill;
    private int readTheirAttack = -1073741824;

    /**
     * Answers the opponent's current attack once: by a whiff punish, fear roll, parry break,
     * armored trade, counter swing, guard, jump or timed roll. Returns true when an answer was taken.
     */
    private boolean answer(int now, Body body, Kit kit, boolean fromRecovery) {
        Tier tier = tier();
        Personality mind = mind();
        if (opp.action != Opponent.Action.ATTACK || opp.attack == null) return false;
        if (answeredAttack == opp.attackStartedAt) return false;
        // A read attack (or a tell a high tier knows) is answered on the faster read reaction.
        boolean read = readTheirAttack == opp.attackStartedAt
                || (tier.level() >= 6 && (isSneakAttack(opp.attack) || isGreatswordAuto2(opp.attack)));
        int reaction = read ? tier.readReactionTicks() : tier.reactionTicks();
        if (now - opp.attackStartedAt < reaction) return false;
        if (read && answeredAttack != opp.attackStartedAt) {
            self.tally().count("defence.saw_it_coming." + (theirAttackFromCharge == opp.attackStartedAt ? "your_charge" : "your_chain"));
        }
        AttackProfile a = opp.attack;
        float t = incomingContactSeconds();
        if (!Float.isFinite(t) || opp.elapsed > a.contactEnd) return false;
        t = Math.max(0.0F, t);
        int answeredBefore = answeredAttack;
        answeredAttack = opp.attackStartedAt;
        // Their swing came right after our feint.
        if (now < feintUntil + 6) self.tally().count("feint.drew_their_swing");

        if (!theyReach(t)) {
            // From recovery there is no whiff punish; leave the attack unanswered.
            if (fromRecovery) {
                answeredAttack = answeredBefore;
                return false;
            }
            if (random.m_188500_() < 0.25 + 0.75 * mind.counter && planWhiffPunish(now, body, kit, a)) return true;
            answeredAttack = answeredBefore;             // out of reach and no punish
            say(Phase.ANSWER, "out of reach of " + a.name);
            return false;
        }
        if (random.m_188500_() < tier.mistakeChance() * 0.5) {
            say(Phase.ANSWER, "missed the read");
            return false;
        }

        // A scared bot may roll at once instead of timing an answer.
        boolean scared = fear >= 50.0;
        if (scared && canRollNow(body) && mayFearRoll(body) && random.m_188500_() < fear / 100.0) {
            if (body.roll(rollYaw(a, true), now)) {
                fearRollAt = now;
                self.tally().count("fear.rolled_at_once");
                say(Phase.PANIC, "scared: rolls at once vs " + a.name);
                return true;
            }
        }

        // A chance to break their guard through parries, taken more often at higher tiers.
        if (!fromRecovery && !scared && parryBreakOpportunity(body, a, t)
                && random.m_188500_() < Math.min(0.95, 0.35 + 0.06 * tier.level())
                && planGuard(now, a, t, true)) {
            self.tally().count("parry.exhaustion.planned");
            return true;
        }

        if (tier.level() >= 5 && !fromRecovery && !scared && preferArmoredTrade(now, body, a)) {
            return true;
        }

        boolean sneak = isSneakAttack(a);
        // Below tier 6 a reaching counter swing is tried before any jump; tier 6 tries it after the jump check.
        if (tier.level() < 6 && !fromRecovery && !scared) {
            if (answerWithSwing(now, body, kit, a, t)) return true;
        }
        // Share of guarding against this attack.
        double guard = !fromRecovery && body.canRaiseGuard() ? guardShare(body, a) : 0.0;
        if (self.isBandit() && guard > 0.0) {
            if (random.m_188500_() < guard && planGuard(now, a, t)) return true;
            guard = 0.0; // a bandit that does not guard now does not guard later in this answer
        }
        if (forceLog) {
            BksInvaders.LOGGER.info(
                    "[duel {}] answer {} in {}s: guard share {} (cost {} of stamina {}){}",
                    self.m_19879_(), a.name, String.format(Locale.ROOT, "%.2f", t),
                    String.format(Locale.ROOT, "%.2f", guard),
                    String.format(Locale.ROOT, "%.1f", guardCost(a)),
                    String.format(Locale.ROOT, "%.1f", body.stamina()),
                    fromRecovery ? " from recovery" : "");
        }
        // Whether, when and which way a jump clears their attack.
        boolean jumpAuto = isTheirJumpAuto(a);
        boolean greatswordAuto2 = isGreatswordAuto2(a);
        // Sweeps, low sides and hard jumps are jumped sideways.
        boolean sideways = jumpAuto || greatswordAuto2 || a.hasSweep() || a.lowSide != 0 || !a.easyJump();
        boolean candidate = jumpAuto
                || (!a.airAttack() && !opp.attackFromAir && (a.hasSweep() || a.jumpable()));

        int planned = Math.max(1, Math.round((t + 0.05F - InvaderJump.apexSeconds()) * 20.0F));
        float jumpStrafe = greatswordAuto2 ? -1.0F : (sideways ? jumpSide(a) * 0.7F : 0.0F);
        double counterReach = kit.jump == null ? kit.longestReach : kit.jump.profile.contactReach();
        boolean needsApproach = jumpForwardInput(opp.distance, counterReach) > 0.0F;
        float jumpForward = greatswordAuto2 && needsApproach ? 0.2F : 0.0F;
        boolean clears = false;
        if (!fromRecovery && !scared && candidate) {
            clears = jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, jumpForward);
            // Retry the greatsword jump without forward input.
            if (!clears && greatswordAuto2) {
                jumpForward = 0.0F;
                clears = jumpClearsWithSide(body, a, opp.elapsed, planned / 20.0F, jumpStrafe);
            }
            if (!clears && sideways && !jumpAuto && !greatswordAuto2) { // try the other side
                jumpStrafe = -jumpStrafe;
                clears = jumpClearsWithSide(body, a, opp.elapsed, planned / 20.0F, jumpStrafe);
            }
        }
        // Fall back to a straight jump in place.
        if (!clears && !fromRecovery && !scared && candidate && !jumpAuto && !greatswordAuto2
                && a.lowSide == 0 && a.easyJump()
                && jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, 0.0F, 0.0F)) {
            clears = true;
            jumpStrafe = 0.0F;
        }
        // Try jumping forward (only when out of reach) or back instead.
        if (!clears && !fromRecovery && !scared && candidate) {
            for (float forward : new float[] { 0.65F, -0.35F }) {
                if (forward > 0.0F && !needsApproach) continue;
                if (jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, forward)) {
                    clears = true;
                    jumpForward = forward;
                    break;
                }
            }
        }
        if (!clears && !fromRecovery && !scared && candidate) {
            int adjusted = nearbyJumpPress(body, a, opp.elapsed, planned, jumpStrafe, jumpForward);
            if (adjusted < 0 && sideways && !jumpAuto && !greatswordAuto2) { // try the other side
                adjusted = nearbyJumpPress(body, a, opp.elapsed, planned, -jumpStrafe, jumpForward);
                if (adjusted >= 0) jumpStrafe = -jumpStrafe;
            }
            if (adjusted >= 0) {
                planned = adjusted;
                clears = true;
                self.tally().count("jump.timing.adjusted");
            }
        }
        // Walk in during the jump when they are out of reach and the jump still clears.
        float approachInput = jumpStrafe == 0.0F ? 0.8F : 0.65F;
        if (clears && jumpForward == 0.0F && needsApproach
                && jumpClearsWithMotion(body, a, opp.elapsed, planned / 20.0F, jumpStrafe, approachInput)) {
            jumpForward = approachInput;
        }
        int pressIn = clears ? planned : -1;
        String jumpKey = "jump.considered." + a.name + ".";
        self.tally().count(jumpKey + (fromRecovery ? "locked_recovery"
                : scared ? "fear"
                : !candidate ? "not_candidate"
                : pressIn < 0 ? "cannot_clear_now"
                : "clear_window"));
        // Jump only when an air counter is ready.
        if (pressIn >= 0 && (jumpCounterReady(body, kit.jump) || jumpCounterReady(body, kit.airHeavy))) {
            boolean heavy = theirAttackFromCharge == opp.attackStartedAt || isTheirHeavy(a);
            boolean hard = !sneak && !a.easyJump();
            double top = sneak ? sneakJumpShare(tier.level())
                    : heavy ? 0.65 : greatswordAuto2 ? 0.7 : read ? 0.65 : hard ? 0.35 : 0.55;
            // A charged attack uses the jump decision already made for that charge.
            boolean decidedCharge = theirAttackFromCharge == opp.attackStartedAt
                    && chargeJumpDecided == theirChargeStartedAt;
            double share = decidedCharge
                    ? (chargeJumpWill ? 1.0 : 0.0)
                    : tier.jumpShare(top, hard) * (self.isBandit() ? 0.35 : 1.0);
            if (random.m_188500_() < share) {
                int at = now + pressIn;
                // Against a hard sweep the jump may be held until the attack's contact closes.
                int guarded = 0;
                if (hard && random.m_188500_() < tier.jumpGuardChance()) {
                    int closes = Math.round(threatSeconds(a.contactEnd - opp.elapsed) * 20.0F) + 1;
                    guarded = Mth.m_14045_(closes - (at - now), 4, 12);
                }
                Kind air = kit.airHeavy != null
                        && random.m_188500_() < (greatswordAuto2 ? 0.1 : defensiveJumpHeavyShare())
                        ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
                float side = jumpStrafe;
                plan = new Plan(air, at, guarded, 0.0F,
                        (jumpAuto ? "jump right over the jump auto"
                                : heavy ? "jump the heavy"
                                : sneak ? "jump the sneak attack"
                                : read ? "jump the read" : hard ? "jump the hard sweep" : "jump the sweep")
                        + (guarded > 0 ? " (untouchable)" : "")
                        + (side != 0.0F ? " sideways" : ""),
                        Integer.MAX_VALUE, side, jumpForward);
                planned();
                body.move(jumpForward, side, Body.Pace.WALK);
                self.tally().count(jumpKey + "selected");
                if (side != 0.0F) self.tally().count(jumpKey + "side_selected");
                say(Phase.ANSWER, "jumping " + a.name + (at > now ? " in " + (at - now) + "t" : ""));
                return true;
            }
            self.tally().count(jumpKey + "chose_other_defence");
        } else if (pressIn >= 0) {
            self.tally().count(jumpKey + "counter_not_ready");
        }

        // Tier 6 tries the ground counter only after the jump check.
        if (tier.level() >= 6 && !fromRecovery && !scared && answerWithSwing(now, body, kit, a, t)) {
            self.tally().count("defence.ground_counter.after_jump_check");
            return true;
        }

        // Otherwise guard by share.
        if (guard > 0.0 && random.m_188500_() < guard && planGuard(now, a, t)) return true;

        boolean canRoll = canRollNow(body);
        if (!canRoll) {
            // Without a roll, still block when the guard holds.
            if (!fromRecovery && body.canRaiseGuard() && guardHolds(body, a) && planGuard(now, a, t)) return true;
            answeredAttack = answeredBefore;
            say(Phase.ANSWER, "no answer to " + a.name);
            return false;
        }

        // Roll shortly before contact; lower skill rolls earlier and with timing error.
        float lead = 0.12F + (float) (0.1 * (1.0 - tier.skill()));
        int wait = Math.max(0, Math.round((t - lead) * 20.0F));
        int err = tier.timingError();
        if (err > 0) wait += random.m_188503_(err * 2 + 1) - err;
        wait = Math.max(0, wait);
        float yaw = rollYaw(a, true);
        if (wait == 0) {
            // A refused roll leaves the attack unanswered for a later call.
            if (body.roll(yaw, now)) {
                say(Phase.ANSWER, "roll vs " + a.name);
                return true;
            }
            answeredAttack = answeredBefore;
            return false;
        }
        plan = new Plan(Kind.ROLL, now + wait, 0, yaw, "roll vs " + a.name);
        planned();
        say(Phase.ANSWER, "roll in " + wait + "t vs " + a.name);
        return true;
    }

    /**
     * Swings through their attack when our next light has hyper armor active in time and the
     * exchange pays off.
     */
    private boolean preferArmoredTrade(int now, Body body, AttackProfile threat) {
        if (!self.m_20096_() || !body.chainOpen() || body.charging()) return false;
        Move move = body.nextLight(now, false, false);
        if (move == null || !lands(move)) return false;
        ItemStack stack = move.offhand() ? self.m_21206_() : self.m_21205_();
        PoiseBridge.Window window = PoiseBridge.windowFor(stack, self.m_21206_().m_41619_());
        if (!window.hyperArmor()) return false;
        float incoming = incomingContactSeconds();
        float speed = move.animation.get().getPlaySpeed(body.patch(), move.animation.get());
        if (!SwingTradeSafety.armorAt(window, incoming, 0.0, move.profile.transition, speed,
                PoiseBridge.hyperArmorLeftSeconds(self))) {
            self.tally().count("trade.armored.rejected.activation_timing");
            return false;
        }
        Outcome out = outcome(move, 0.0F);
        if (!out.delivers() || out.before() <= 0
                || strikeValue(move, out, true) <= 0.0 || !keepsReserve(body, body.priceOf(move, 0))) {
            self.tally().count("trade.armored.rejected.exchange_or_reserve");
            return false;
        }
        self.tally().count("trade.armored.eligible");
        double chance = Math.min(0.85, 0.35 + 0.4 * mind().trade + 0.15 * mind().counter);
        if (random.m_188500_() >= chance) return false;
        self.m_6858_(false);
        Move thrown = body.light(now);
        if (thrown == null) return false;
        self.tally().count("trade.armored.selected");
        say(Phase.ANSWER, "trade through " + threat.name + " with " + thrown.name());
        return true;
    }

    /**
     * Ground counter: answers the attack with a light when it lands and is worth it, gated by the
     * personality's {@code counter} (halved for heavy weapon families) and stamina.
     * Returns true when it swung (the caller stops).
     */
    private boolean answerWithSwing(int now, Body body, Kit kit, AttackProfile a, float t) {
        double hitBack = mind().counter * (heavyFamily(kit.family) ? 0.5 : 1.0);
        // A two-handed rapier crouch attack that interrupts them untouched is taken almost always.
        Move fast = kit.crouch;
        if (fast != null && fast.animation.registryName().toString().endsWith("/rapier/twohanded/crouch_attack")
                && opp.action == Opponent.Action.ATTACK
                && Float.isFinite(incomingContactSeconds()) && incomingContactSeconds() > 0.0F
                && body.chainOpen() && !body.charging() && lands(fast)) {
            Outcome fastOut = outcome(fast, 0.0F);
            if (fastOut.delivers() && fastOut.interrupts() && fastOut.taken() == 0
                    && keepsReserve(body, body.priceOf(fast, 0))) {
                self.tally().count("counter.rapier_crouch.eligible");
                if (random.m_188500_() < Math.max(hitBack, 0.75 + 0.2 * mind().counter)) {
                    self.m_6858_(false); body.crouch(now); Move crouch = body.light(now); body.standUp();
                    if (crouch != null) { self.tally().count("counter.rapier_crouch.selected");
                        say(Phase.ANSWER, "beat to punch " + a.name + " with " + crouch.name());
                        return true; }
                }
            } else self.tally().count("counter.rapier_crouch.rejected_exchange");
        }
        Move m = body.nextLight(now, false, false);
        if (m == null || !lands(m)) return false;
        // Under the keep rule the whole exchange is judged, otherwise only our damage.
        boolean keeps = keepsRule();
        Outcome o = outcome(m, 0.0F);
        double value = keeps ? strikeValue(m, o, defenceLeft(body, a, t)) : ourDamage(m);
        if (value <= 0.0 || (!o.kills() && !keepsReserve(body, body.priceOf(m, 0)))) return false;
        if (random.m_188500_() >= hitBack) return false;
        Move chosen = body.light(now);
        if (chosen == null) return false;
        String how = o.taken() == 0 ? (o.kills() ? "finish " : "beat to punch ") : "trade through ";
        say(Phase.ANSWER, how + a.name + " with " + chosen.name());
        return true;
    }


    /**
     * Whether an opening is safe: they are locked, our contact falls within the lock and we are
     * actionable again before their reply.
     */
    private static boolean safeArtOpening(float contact, float actionable, float locked, float reply) {
        return locked > 0.0F && contact <= locked + 0.1F && actionable <= locked + reply - 0.05F;
    }

    private static double sneakJumpShare(int level) {
        return 0.65 + 0.04 * Math.max(0, Math.min(4, level - 6));
    }

    /** Whether the attack is the second light of their greatsword. */
    private boolean isGreatswordAuto2(AttackProfile a) {
        Kit theirs = theirKit();
        return theirs != null && theirs.family == WeaponFamily.GREATSWORD
                && theirs.lights.size() > 1 && theirs.lights.get(1).profile.name.equals(a.name);
    }

    /** Forward input, from 0 to 1, needed to close the distance to the given reach (at least 1.4). */
    private static float jumpForwardInput(double distance, double reach) {
        double wanted = Math.max(1.4, reach);
        return (float) Math.max(0.0, Math.min(1.0, (distance - wanted) * 0.85));
    }

    /** Pushes the movement input for the jump committed now. */
    private void steerJump(Body body, Kit kit) {
        AttackProfile threat = threat();
        boolean clearing = clearingAirPlan && threat != null && threatElapsed() <= threat.contactEnd;
        Move counter = airPlan == Kind.JUMP_HEAVY && kit.airHeavy != null ? kit.airHeavy : kit.jump;
        Move active = body.current();
        if (active != null && active.role.airborne()) counter = active;
        float approach = jumpForwardInput(opp.distance,
                counter == null ? kit.longestReach : counter.profile.contactReach());
        float forward = clearing
                ? forwardAirPlan > 0 ? Math.min(forwardAirPlan, approach) : forwardAirPlan
                : approach;
        float side = sideAirPlan * (clearing ? 1f : 0.3f);
        if (rightJumpTravel) {
            // Hold the sideways input until a block of travel from the take-off point.
            var p = self.m_20182_();
            double travelled = (p.f_82479_ - rightJumpFromX) * rightJumpX
                    + (p.f_82481_ - rightJumpFromZ) * rightJumpZ;
            if (travelled < 1.0) side = -1f;
            else rightJumpTravel = false;
        }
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
            preferred = random.m_188500_() < defensiveJumpHeavyShare()
                    ? Kind.JUMP_HEAVY : Kind.JUMP_LIGHT;
        }
        if (!launchCounterJump(now, body, kit, preferred)) return false;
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
        if (!incoming && !(opp.distance > 4.5 && sprintJumpReady(body))) {
            self.tally().count("jump.counter.no_attack_or_chase");
            return false;
        }
        if (preferred == null || preferred == Kind.JUMP) {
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
        Move second = preferred == Kind.JUMP_HEAVY ? kit.jump : kit.airHeavy;
        Move selected = jumpCounterReady(body, first) ? first
                : jumpCounterReady(body, second) ? second : null;
        if (selected == null) {
            self.tally().count("jump.counter.preflight_refused");
            return false;
        }
        if (!body.jump(now)) return false;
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
        double closing = distance < 1.0e-3 ? 0.0
                : (velocity.f_82479_ * toward.f_82479_
                        + velocity.f_82481_ * toward.f_82481_) / distance;
        float lead = !move.role.heavy() && !opp.attackFromAir ? 0.25f : 0.15f;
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
        if (payload <= 0 || opp.staminaPoints <= 0 || opp.staminaPoints > payload) return false;
        if (!body.canRaiseGuard() || !guardHolds(body, a)) return false;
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
            if (err > 0) raiseIn += random.m_188503_(err * 2 + 1) - err;
            raiseIn = Math.max(0, raiseIn);
        }
        String why = (parry ? "parry " : "guard ") + a.name;
        if (raiseIn == 0) {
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
        double theirHealth = opp.entity.m_21223_() / Math.max(1f, opp.entity.m_21233_());
        boolean kills = ourDamage(m) >= theirHealth;
        if (threat() == null) return new Outcome(true, true, 0, 0, false, kills);
        // A ground move against an air attack is refused.
        if (opp.action == Opponent.Action.ATTACK && opp.attackFromAir
                && !m.role.airborne()) return new Outcome(false, false, 1, 0, false, kills);
        if (!Float.isFinite(threatSpeed())) return new Outcome(false, false, 1, 0, false, kills);
        boolean interrupts = interrupts(m, lead);
        Body body = self.body();
        float speed = ((AttackAnimation) m.animation.get())
                .getPlaySpeed(body.patch(), (DynamicAnimation) m.animation.get());
        float contact = AttackTiming.contact((AttackAnimation) m.animation.get(), body.patch());
        if (!Float.isFinite(contact)) return new Outcome(false, interrupts, 1, 0, false, kills);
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
        for (float at : theirHitsAhead()) {
            boolean late = at > ours;
            if (late && (interrupts || kills)) break;
            if (late) after++;
            else before++;
            boolean staggers = !pool.take(hit, at);
            if (!staggers) {
                continue;
            }
            // A stagger before our contact means the strike never lands.
            if (!late) return new Outcome(false, interrupts, before, 0, false, kills);
            staggeredAfter = true;
            break;
        }
        return new Outcome(true, interrupts, before, after, staggeredAfter, kills);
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
        Move threat = kit.all.stream().filter(x -> x.profile == a).findFirst().orElse(null);
        if (threat == null) return false;
        double contact = lead + AttackTiming.contact((AttackAnimation) m.animation.get(), self.body().patch());
        double speed = threatSpeed();
        if (!Double.isFinite(contact) || !Double.isFinite(speed) || speed <= 0) return false;
        ItemStack stack = threat.offhand() ? opp.entity.m_21206_() : opp.entity.m_21205_();
        PoiseBridge.Window w = PoiseBridge.windowFor(stack, opp.entity.m_21206_().m_41619_());
        double clipNow = threatElapsed() - a.transition;
        double clipThen = clipNow + contact * speed;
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
        return Double.isFinite(pool) && Double.isFinite(hit) && pool < hit * (armor ? 0.5 : 1.0);
    }

    /**
     * Value of taking this strike: our damage, less the health their hits cost us, weighted
     * by how much we mind trading. -1 refuses it.
     */
    private double strikeValue(Move m, Outcome o, boolean defenceLeft) {
        if (!o.delivers()) return -1;
        double dealt = ourDamage(m) * (o.kills() ? 3.0 : 1);
        double perHit = theirHitDamage();
        double hurt = o.taken() * perHit + (o.staggeredAfter() ? perHit : 0);
        if (hurt > 0 && (fear >= 50 || carefulAgainstThem())) return -1;
        if (hurt <= 0) return dealt;
        if (!defenceLeft) return dealt;
        double health = self.m_21223_() / Math.max(1f, self.m_21233_());
        // Refuse a trade whose early hits kill us, or whose total does without killing them.
        if (o.before() * perHit >= health || (hurt >= health && !o.kills())) return -1;
        double pain = Mth.m_14139_(mind().trade, 3, 0.20) * (1 + 2 * (1 - health));
        if (o.before() > 0) pain *= 1.25;
        return dealt - hurt * pain;
    }

    /** Whether a roll, a guard or a clearing jump still answers this threat. */
    private boolean defenceLeft(Body body, AttackProfile a, float t) {
        if (body.canAffordRoll()) return true;
        if (body.canRaiseGuard() && guardHolds(body, a)) return true;
        return (isTheirJumpAuto(a) || a.jumpable() && !opp.attackFromAir)
                && tier().level() >= 5 && jumpClears(body, a, opp.elapsed, 0, a.lowSide != 0 || !a.easyJump());
    }

    private int flankSide = 1;

    private boolean jumpTheirCharge(int now, Body body, Kit kit, LivingEntity target) {
        Move held = chargedHeavy();
        if (held == null || theirChargeStartedAt == -1073741824 || fear >= 50.0) {
            return false;
        }
        Tier tier = tier();
        AttackProfile heavy = held.profile;
        if (!heavy.jumpable()
                || now - theirChargeStartedAt < tier.reactionTicks()
                || opp.distance > chargeReach() + 0.25) return false;
        // Decide once per charge whether to jump it at all.
        if (chargeJumpDecided != theirChargeStartedAt) {
            chargeJumpDecided = theirChargeStartedAt;
            boolean jump = random.m_188500_() < tier.jumpShare(JUMP_HEAVY_SHARE, !heavy.easyJump())
                    * (self.isBandit() ? 0.35 : 1.0);
            chargeJumpFor = jump ? theirChargeStartedAt : -1073741824;
            chargeJumpWill = jump;
            self.tally().count("jump.your_charge." + (jump ? "will_jump" : "will_not"));
        }
        if (chargeJumpFor != theirChargeStartedAt) return false;
        int release = theirChargeStartedAt
                   + Math.max(3, (int) Math.round(theirChargeTicks));
        if (now > release + 1) {
            chargeJumpFor = -1073741824;
            self.tally().count("jump.your_charge.held_longer_than_you_do");
            return false;
        }
        int pressAt = release
                + Math.round((threatSeconds(heavy.contactStart) + 0.05F - InvaderJump.apexSeconds()) * 20.0F);
        if (now < pressAt) return false;
        boolean sideways = heavy.lowSide != 0 || !heavy.easyJump();
        if (!jumpClearsAt(body, heavy, (now - release) / 20.0F * threatSpeed(), 0.0F, sideways)) {
            chargeJumpFor = -1073741824;
            self.tally().count("jump.your_charge.would_not_clear");
            return false;
        }
        body.face(target, 180.0F);
        float side = sideways ? jumpSide(heavy) * SIDE_JUMP_STRAFE : 0.0F;
        if (side != 0.0F) body.move(0.0F, side, Body.Pace.WALK);
        if (!startDefensiveCounterJump(now, body, body.kit(), null)) return false;
        chargeJumpFor = -1073741824;
        sideAirPlan = side;
        clearingAirPlan = true;
        self.tally().count("jump.your_charge.jumped");
        say(Phase.ANSWER, "jumping your charged " + heavy.name);
        return true;
    }
    private boolean wasTheirCharge;

    private double theirChargeTicks = 5;
    private int chargeJumpFor = -1073741824;

    private static final double SIDE_DRIFT = 0.5;

    private static final double JUMP_CLEARANCE = 0.05;

    private static final double JUMP_INSIDE_HANDS = 0.4;

    private static final float JUMP_CONTACT_OFFSET = 0.05F;

    private static final double JUMP_HEAVY_SHARE = 0.65;

    private static final float SIDE_JUMP_STRAFE = 0.7F;

    private boolean isTheirHeavy(AttackProfile profile) {
        Kit theirs = theirKit();
        if (theirs == null) return false;
        for (Move move : new Move[] { theirs.heavy, theirs.heavySecond, theirs.runHeavy }) {
            if (move != null && move.profile.name.equals(profile.name)) return true;
        }
        return false;
    }

    private boolean jumpClears(Body body, AttackProfile heavy, float elapsed, int pressIn,
                               boolean sideways) {
        return jumpClearsAt(body, heavy, elapsed, Math.max(1, pressIn) / 20.0F, sideways);
    }

    private boolean jumpClearsAt(Body body, AttackProfile heavy, float elapsed, float pressDelay,
                                 boolean sideways) {
        return jumpClearsWithSide(body, heavy, elapsed, pressDelay,
                sideways ? jumpSide(heavy) * SIDE_JUMP_STRAFE : 0.0F);
    }

    private boolean jumpClearsWithSide(Body body, AttackProfile heavy, float elapsed,
                                       float pressDelay, float side) {
        return jumpClearsWithMotion(body, heavy, elapsed, pressDelay, side, 0.0F);
    }

    private int nearbyJumpPress(Body body, AttackProfile heavy, float elapsed, int preferred,
                                float side, float forward) {
        if (!body.canJumpNow() || !Float.isFinite(threatSpeed())) return -1;
        for (int delta = 1; delta <= 4; delta++) {
            int earlier = preferred - delta;
            if (earlier >= 1 && jumpClearsWithMotion(body, heavy, elapsed, earlier / 20.0F, side, forward)) return earlier;
            int later = preferred + delta;
            if (jumpClearsWithMotion(body, heavy, elapsed, later / 20.0F, side, forward)) return later;
        }
        return -1;
    }

    private boolean jumpClearsWithMotion(Body body, AttackProfile heavy, float elapsed,
                                         float pressDelay, float side, float forward) {
        float speed = threatSpeed();
        if (!Float.isFinite(speed) || !body.canJumpNow()) {
            self.tally().count("jump.clearance." + heavy.name + ".locked_action");
            return false;
        }
        AttackAnimation jumpThreat = opp.actionAnimation != null
                && opp.actionAnimation.get() instanceof AttackAnimation attack ? attack
                : chargedHeavy() != null ? (AttackAnimation) chargedHeavy().animation.get() : null;
        if (jumpThreat == null || opp.patch == null) return false;
        heavy.prepareJumpSweep(jumpThreat, opp.patch);
        if (JumpSafetyReview.unsafe(heavy.jumpAnimationId(), side < 0.0F ? -1 : side > 0.0F ? 1 : 0)) {
            self.tally().count("jump.tags.native_failure_veto");
            return false;
        }
        if (!heavy.hasNativeJumpSweep()) {
            self.tally().count("jump.tags.unknown_collider");
            return false;
        }
        if (!AttackTags.reactiveLead(heavy, elapsed, speed, pressDelay)) {
            self.tally().count("jump.tags.too_fast_or_unverified");
            return false;
        }
        Kit theirs = theirKit();
        boolean crouch = theirs != null && theirs.crouch != null
                && theirs.crouch.profile.name.equals(heavy.name);
        boolean measuredSideEscape = heavy.hasSweep() && side != 0.0F
                && (crouch || isGreatswordAuto2(heavy));
        if (!measuredSideEscape && opp.distance < 1.5
                && (heavy.contactStart - elapsed) / speed - pressDelay < InvaderJump.apexSeconds() - 0.1F) {
            self.tally().count("jump.clearance." + heavy.name + ".too_late_near_body");
            return false;
        }
        double carryLeft = heavy.carry * Mth.m_14036_((heavy.peak - elapsed) / Math.max(0.05F, heavy.peak), 0.0F, 1.0F);
        double d = Math.max(0.0, opp.distance - carryLeft);
        if (d < heavy.nearDistance + JUMP_INSIDE_HANDS && (side == 0.0F || !heavy.hasSweep())) {
            self.tally().count("jump.clearance." + heavy.name + ".inside_blade");
            return false;
        }
        float pressAt = elapsed + pressDelay * speed;
        double angle = Math.toRadians(self.m_146908_() - opp.entity.m_146908_());
        Vec3 relative = self.m_20182_().m_82546_(opp.entity.m_20182_());
        double theirYaw = Math.toRadians(opp.entity.m_146908_());
        double longitudinal = -Math.sin(theirYaw) * relative.f_82479_ + Math.cos(theirYaw) * relative.f_82481_;
        double lateral = -Math.cos(theirYaw) * relative.f_82479_ - Math.sin(theirYaw) * relative.f_82481_;
        double drift = (-Math.cos(angle) * side - Math.sin(angle) * forward) * SIDE_DRIFT / SIDE_JUMP_STRAFE;
        double approach = (Math.cos(angle) * forward - Math.sin(angle) * side) * SIDE_DRIFT / SIDE_JUMP_STRAFE;
        boolean jumpAuto = isTheirJumpAuto(heavy);
        double theirHeight = opp.entity.m_20186_() - self.m_20186_();
        double theirVerticalSpeed = opp.entity.m_20184_().f_82480_;
        boolean clears = heavy.clearsNativePath(elapsed,
                time -> longitudinal + approach * Mth.m_14008_(((time - pressAt) / speed + 0.15) / 0.4, 0.0, 1.0),
                time -> lateral + drift * Mth.m_14008_(((time - pressAt) / speed + 0.15) / 0.4, 0.0, 1.0),
                time -> (time < pressAt ? 0.0
                                : InvaderJump.feetHeight((time - pressAt) / speed))
                        - (jumpAuto ? Math.max(0.0, theirHeight
                        + theirVerticalSpeed * Math.max(0.0, time - elapsed) / speed * 20.0)
                        : 0.0), JUMP_CLEARANCE);
        if (clears) {
            float latePress = pressAt + JUMP_CONTACT_OFFSET * speed;
            clears = heavy.clearsNativePath(elapsed,
                    time -> longitudinal + approach * Mth.m_14008_(((time - latePress) / speed + 0.15) / 0.4, 0.0, 1.0),
                    time -> lateral + drift * Mth.m_14008_(((time - latePress) / speed + 0.15) / 0.4, 0.0, 1.0),
                    time -> (time < latePress ? 0.0
                                    : InvaderJump.feetHeight((time - latePress) / speed))
                            - (jumpAuto ? Math.max(0.0, theirHeight
                            + theirVerticalSpeed * Math.max(0.0, time - elapsed) / speed * 20.0)
                            : 0.0), JUMP_CLEARANCE);
            self.tally().count("jump.tags." + (clears ? side == 0.0F ? "front_clear" : "side_clear"
                    : "narrow_timing_rejected"));
        }
        self.tally().count("jump.clearance." + heavy.name
                + (clears ? ".clears_sweep" : ".blade_intersects"));
        return clears;
    }

    private boolean mayThrow(Move move, float lead, boolean keeps) {
        if (!minimumRangeAllows(move, opp.positionAt(Math.max(0.0F, lead + move.profile.contactStart))
                .m_82554_(self.m_20182_()))) return false;
        if (!keeps || threat() == null) return true;
        return strikeValue(move, outcome(move, lead), true) > 0.0;
    }

    private boolean keepsRule() {
        return random.m_188500_() < tier().discipline();
    }

    private float threatSpeed() {
        Move held = chargedHeavy();
        StaticAnimation clip = held != null ? held.animation.get()
                : opp.actionAnimation == null ? null : opp.actionAnimation.get();
        if (clip == null || opp.patch == null
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER)
                        .isPresent()
                || clip.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER)
                        .isPresent()) return Float.NaN;
        float speed = clip.getPlaySpeed(opp.patch, clip);
        return Float.isFinite(speed) && speed > 0.0F ? speed : Float.NaN;
    }

    private float threatSeconds(float clipSeconds) {
        float speed = threatSpeed();
        return Float.isFinite(speed) && speed > 0.0F ? clipSeconds / speed : 0.0F;
    }

    private float incomingContactSeconds() {
        return threatSeconds(opp.timeToContact());
    }

    private float[] theirHitsAhead() {
        AttackProfile profile = threat();
        if (profile == null) return new float[0];
        float elapsed = threatElapsed();
        float speed = threatSpeed();
        if (!Float.isFinite(speed) || speed <= 0.0F) return new float[] { 0.0F };
        float[] out = new float[profile.open.length];
        int n = 0;
        for (int i = 0; i < profile.open.length; i++) {
            if (profile.close[i] < elapsed) continue;
            float at = Math.max(0.0F, profile.open[i] - elapsed) / speed;
            if (theyReach(at)) out[n++] = at;
        }
        return Arrays.copyOf(out, n);
    }

    private boolean theyReach(float t) {
        AttackProfile profile = opp.action == Opponent.Action.ATTACK ? opp.attack : threat();
        if (profile == null) return false;
        double closingPerSec = Math.max(0, opp.closing) * 20.0;
        double distAtContact = Math.max(0, opp.distance - closingPerSec * Math.max(0, t));
        return profile.reach + 0.3 + 0.25 >= distAtContact;
    }

    private @Nullable AttackProfile threat() {
        if (opp.action == Opponent.Action.ATTACK) return opp.attack;
        Move held = chargedHeavy();
        return held == null ? null : held.profile;
    }

    private float threatElapsed() {
        return opp.action == Opponent.Action.ATTACK ? opp.elapsed : 0;
    }

    private @Nullable Move chargedHeavy() {
        if (opp.action != Opponent.Action.CHARGE) return null;
        Kit theirs = theirKit();
        return theirs == null ? null : theirs.heavy;
    }

    private double chargeReach() {
        Move held = chargedHeavy();
        return held == null ? -1.0 : held.profile.reach + 0.3;
    }

    private boolean planWhiffPunish(int now, Body body, Kit kit, AttackProfile profile) {
        Tier tier = tier();

        float safeAt = Math.max(0, threatSeconds(profile.contactEnd - opp.elapsed));

        float freeAt = threatSeconds(profile.actionable - opp.elapsed);
        float slack = 0.08f - 0.06f * (float) tier.skill();
        if (freeAt <= slack + 0.2f) return false;

        Move best = null;
        boolean bestHeavy = false;
        float bestStart = 0, bestDmg = 0;
        Move next = body.nextLight(now, false, false);
        for (Move move : new Move[] { next, kit.heavy }) {
            if (move == null) continue;
            boolean heavy = move.role == Move.Role.HEAVY;
            float land = (heavy ? Kit.chargeLead(kit.minCharge) : 0)
                       + AttackTiming.contact((AttackAnimation) move.animation.get(), body.patch());
            float start = Math.max(0, safeAt + 0.03f - land);
            if (start + land > freeAt - slack) continue;
            double walk = 4.3f * Math.max(0, start - safeAt) * 0.8;
            if (!reaches(move, opp.distance - walk, 0.1f)) continue;
            if (move.damage > bestDmg) {
                best = move;
                bestHeavy = heavy;
                bestStart = start;
                bestDmg = move.damage;
            }
        }
        if (best == null) return false;
        int at = now + Math.round(bestStart * 20.0f);
        int walkIn = now + Math.round(safeAt * 20.0f);
        plan = new Plan(bestHeavy ? Kind.HEAVY : Kind.LIGHT, at,
                        bestHeavy ? kit.minCharge + 2 : 0, 0,
                        "whiff punish " + profile.name, walkIn);
        planned();
        say(Phase.PUNISH, "whiff punish in " + (at - now) + "t");
        return true;
    }

    private float rollYaw(@Nullable AttackProfile profile, boolean punishAfter) {
        float toThem = self.body().yawTo(opp.entity);
        Tier tier = tier();
        Personality mind = mind();
        int side = random.m_188499_() ? 1 : -1;
        float angle;
        if (random.m_188500_() > tier.rollAim()) {

            angle = 60 + random.m_188501_() * 90;
        } else if (punishAfter && !(mind.range > 0.7)) {

            if (profile != null && profile.sweep == AttackProfile.Sweep.VERTICAL) {
                angle = 60 + random.m_188501_() * 30;
            } else if (profile != null && profile.sweep == AttackProfile.Sweep.THRUST) {
                angle = 50 + random.m_188501_() * 40;
            } else {
                angle = 25 + random.m_188501_() * 20;
            }
        } else {

            angle = 120 + random.m_188501_() * 30;
        }
        return toThem + side * angle;
    }

    private int jumpSide(AttackProfile profile) {
        if (isTheirJumpAuto(profile)) return -1;
        if (profile.lowSide == 0) return flankSide();
        LivingEntity them = opp.entity;
        float ty = them.m_146908_() * 0.017453292F;
        double wx = -Mth.m_14089_(ty) * profile.lowSide;
        double wz = -Mth.m_14031_(ty) * profile.lowSide;
        float yaw = self.m_146908_() * 0.017453292F;
        double dot = wx * Mth.m_14089_(yaw) + wz * Mth.m_14031_(yaw);
        return dot >= 0 ? 1 : -1;
    }

    private static boolean heavyFamily(WeaponFamily family) {
        return family == WeaponFamily.GREATSWORD || family == WeaponFamily.CLAYMORE
                || family == WeaponFamily.COLOSSAL || family == WeaponFamily.CURVED_GREATSWORD
                || family == WeaponFamily.GREATAXE;
    }

    /**
     * Whether their fastest hit would break our poise while ours would not break theirs.
     * The answer is cached for 20 ticks.
     */
    private boolean carefulAgainstThem() {
        int now = self.f_19797_;
        if (now - carefulCheckedAt < 20 && carefulCheckedAt != Integer.MIN_VALUE / 2) return carefulCached;
        carefulCheckedAt = now;
        carefulCached = false;
        if (mind().reader < 0.5) return false;
        Kit ours;
        try {
            ours = self.body().kit();
        } catch (RuntimeException e) {
            return false;
        }
        Kit theirs = theirKit();
        if (ours == null || theirs == null) return false;

        LivingEntity them = opp.entity;
        PoiseBridge.Window ourWindow = self.body().window();
        PoiseBridge.Window theirWindow = PoiseBridge.windowFor(them.m_21205_(), them.m_21206_().m_41619_());

        double ourPool = PoiseRules.currentPoise(self);
        double theirPool = PoiseRules.currentPoise(them);
        double theirHit = PoiseRules.hitPoiseDamage(them, (DynamicAnimation) theirs.fastest.animation.get());
        double ourHit = PoiseRules.hitPoiseDamage(self, (DynamicAnimation) ours.fastest.animation.get());

        if (Double.isNaN(ourPool) || Double.isNaN(theirPool)
                || Double.isNaN(theirHit) || Double.isNaN(ourHit)) return false;

        // Our own in-swing pool is a lie we would be trusting.
        if (self.body().inSwingWindow()) ourPool -= ourWindow.bonus();

        boolean theirsBreaksOurs = theirHit * (ourWindow.hyperArmor() ? 0.5 : 1.0)
                > ourPool + ourWindow.bonus();
        boolean oursBreaksTheirs = ourHit * (theirWindow.hyperArmor() ? 0.5 : 1.0)
                > theirPool + theirWindow.bonus();

        carefulCached = theirsBreaksOurs && !oursBreaksTheirs;
        return carefulCached;
    }

    private int carefulCheckedAt = Integer.MIN_VALUE / 2;
    private boolean carefulCached;

    private boolean theyAreEmpty() {
        return opp.stamina >= 0.0 && opp.stamina < 0.25;
    }
    // ---- punishment and defence ----

    /**
     * Takes an opening the opponent gives: a stagger, a blocked or whiffed swing, a roll, a
     * heal, a charge or empty stamina. Each waits at least the tier's reaction time.
     */
    private boolean punish(int now, Body body, Kit kit, LivingEntity target) {
        Tier tier = tier();
        Personality mind = mind();
        int reaction = tier.reactionTicks();

        // A stagger is the best opening; answer it once the reaction time has passed.
        if (opp.action == Opponent.Action.STAGGER && punishedStagger != opp.staggerStartedAt
                && now - opp.staggerStartedAt >= reaction && !body.guard.lockedOut(now)) {
            punishedStagger = opp.staggerStartedAt;
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, opp.lockLeft, "punishing the stagger")) {
                return true;
            }
        }

        // A blocked swing leaves them locked until they can act again.
        if (blockedAttack != Integer.MIN_VALUE / 2 && blockedAttack == opp.attackStartedAt
                && punishedBlock != blockedAttack && opp.action == Opponent.Action.ATTACK
                && !body.guard.lockedOut(now)) {
            punishedBlock = blockedAttack;
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, opp.timeToActionable(), "punishing the blocked swing")) {
                return true;
            }
        }

        // Whiff punishing. It rides on the same reaction and counter gates as block punishing.
        //
        // 15 ticks is about where the next swing starts: past it the window has closed and
        // "punishing" is just swinging at someone mid-attack.
        if (opp.whiffAt != Integer.MIN_VALUE / 2 && punishedWhiff != opp.whiffAt
                && now - opp.whiffAt >= reaction && now - opp.whiffAt <= 15
                && opp.action == Opponent.Action.ATTACK) {
            punishedWhiff = opp.whiffAt;
            float window = opp.timeToActionable();
            if (random.m_188500_() < 0.3 + 0.7 * mind.counter
                    && takeWindow(now, body, kit, window, "whiff punish")) {
                return true;
            }
        }

        if (considerRollCatch(now, body, kit)) return true;

        // Their heal is a stationary, interruptible action: go and break it.
        if (opp.healing && Opponent.since(opp.healStartedAt, now, 40)
                && now - opp.healStartedAt >= reaction) {
            chase(now, body, kit, "punishing the heal");
            return true;
        }

        // Hit the charge before it releases.
        if (opp.action == Opponent.Action.CHARGE && now - opp.actionStartedAt >= reaction) {
            Move f = body.nextLight(now, false, false);
            if (f != null && lands(f) && mind.aggression > 0.3
                    && keepsReserve(body, body.priceOf(f, 0)) && mayThrow(f, 0.0F, keepsRule())) {
                body.face(target, 180F);
                if (body.light(now) != null) {
                    say(Phase.PUNISH, "hitting the charge");
                    return true;
                }
            }
        }

        // An empty opponent is one we can walk straight up and press.
        if (theyAreEmpty() && opp.action == Opponent.Action.NONE && now % 2 == 0
                && opp.distance <= effectiveReach(body, kit, now) + 0.5
                && commit(now, body, kit, "pressing the empty stamina")) {
            return true;
        }
        return false;
    }

    /**
     * Take the best move that lands within the window. If none fits, sprint in when a dash is
     * in range; otherwise do nothing and wait.
     */
    private boolean takeWindow(int now, Body body, Kit kit, float window, String why) {
        Tier tier = tier();
        float slack = 0.10F - 0.08F * (float) tier.skill();
        Move best = null;
        float bestDmg = 0F;
        boolean heavy = false;

        for (Move m : new Move[]{body.nextLight(now, false, body.self().m_20142_()),
                kit.crouch != null && body.inPostDodgeWindow(now) ? kit.crouch : null}) {
            if (m != null && lands(m) && m.profile.peak + slack <= window && m.damage > bestDmg) {
                best = m;
                bestDmg = m.damage;
            }
        }
        if (kit.heavy != null && lands(kit.heavy, Kit.chargeLead(kit.minCharge) + kit.heavy.profile.peak, 0)
                && Kit.chargeLead(kit.minCharge) + kit.heavy.profile.peak + slack <= window
                && kit.heavy.damage > bestDmg) {
            best = kit.heavy;
            heavy = true;
        }

        if (best == null) {
            if (kit.dash != null && opp.distance <= kit.dash.profile.reach + 2 && window > 0.5F) {
                body.move(1, 0, Body.Pace.SPRINT);
                say(Phase.PUNISH, why + ": closing");
                return true;
            }
            return false;
        }

        if (!mayThrow(best, heavy ? Kit.chargeLead(kit.minCharge) : 0, keepsRule())) return false;
        Move thrown = heavy ? body.heavy(0, now) : body.light(now);
        if (thrown != null) {
            say(Phase.PUNISH, why + ": " + thrown.name());
            return true;
        }
        return false;
    }

    // ---- roll catching ----

    private boolean considerRollCatch(int now, Body body, Kit kit) {
        return selectCatch(now, body, kit);
    }

    private boolean rollCatchFits(Move move, int wait) {
        float contact = Math.max(0, wait) * 0.05F + move.profile.contactStart;
        return opp.action == Opponent.Action.ROLL && opp.rollCatchFits(contact);
    }

    private boolean catchRoll(int now, Body body, Kit kit) {
        if (!self.grounded() || (!body.chainOpen() && !body.attackSkillOpen())) return false;
        float contactIn = opp.rollCatchIn();
        double dist = predictRollEnd().m_82554_(self.m_20182_());
        Move light = body.nextLight(now, false, false);
        int wait = light == null ? 0 : Math.max(0,
                (int) Math.ceil((contactIn - light.profile.contactStart) * 20F - 0.001F));
        boolean lightFits = light != null && body.chainOpen() && reaches(light, dist, 0F) && rollCatchFits(light, wait);
        boolean preferHeavy = !lightFits || random.m_188500_() < 0.15 + 0.5 * mind().heavy
                - repeats(Kind.HEAVY) * 0.10;
        Move heavy = body.nextHeavy(now);
        if (preferHeavy && heavy != null && reaches(heavy, dist, 0F)) {
            int hold = (int) Math.ceil((contactIn - heavy.profile.contactStart) * 20F - 0.001F);
            if (hold >= kit.minCharge + 2 && hold <= kit.maxCharge + 2 && rollCatchFits(heavy, hold)
                    && keepsReserve(body, body.priceOf(heavy, hold))) {
                self.m_6858_(false);
                body.face(opp.entity, 180F);
                if (body.heavy(hold, now) != null) {
                    remember(Kind.HEAVY);
                    self.tally().count("roll.catch.heavy");
                    say(Phase.PUNISH, "charging for roll recovery");
                    return true;
                }
            }
        }
        if (lightFits && keepsReserve(body, body.priceOf(light, 0))) {
            self.m_6858_(false);
            body.face(opp.entity, 180F);
            body.stop();
            if (wait != 0) {
                plannedRoll = opp.rollStartedAt;
                plan = new Plan(Kind.LIGHT, now + wait, 0, 0F, "roll catch");
                planned();
                self.tally().count("roll.catch.timed");
                say(Phase.PUNISH, "roll catch in " + wait + "t");
                return true;
            }
            if (body.light(now) != null) {
                self.tally().count("roll.catch.light");
                say(Phase.PUNISH, "roll catch " + light.name());
                return true;
            }
        }
        return false;
    }

    private boolean followRollCatchPlan(int now, Body body, Kit kit, LivingEntity target) {
        return followPreciseCatch(now, body, target);
    }

    private Vec3 predictRollEnd() {
        return opp.positionAt(opp.rollMovementLeft());
    }

    // ---- planning ----

    /** Carries out a plan on its tick. */
    private void execute(Plan p, int now, Body body, Kit kit, LivingEntity target) {
        switch (p.kind()) {
            case ROLL -> {
                if (!body.roll(p.yaw(), now)) {
                    planDone(p, "could not roll");
                    answeredAttack = Integer.MIN_VALUE / 2;
                    return;
                }
                say(Phase.ANSWER, p.why());
                planDone(p, "done");
            }
            case GUARD, PARRY -> {
                body.face(target, 180F);
                if (!body.raiseGuard(now, p.hold())) {
                    answeredAttack = Integer.MIN_VALUE / 2;
                    planDone(p, "could not raise the guard");
                    return;
                }
                say(Phase.ANSWER, p.why());
                planDone(p, "done");
            }
            case JUMP, JUMP_LIGHT, JUMP_HEAVY -> {
                body.face(target, 180F);
                sideAirPlan = p.side();
                forwardAirPlan = p.forward();
                clearingAirPlan = true;
                steerJump(body, kit);
                if (!startDefensiveCounterJump(now, body, kit, p.kind())) {
                    planDone(p, "could not jump");
                    answeredAttack = Integer.MIN_VALUE / 2;
                    return;
                }
                if (p.hold() > 0) body.untouchableFor(now, p.hold());
                sideAirPlan = p.side();
                forwardAirPlan = p.forward();
                self.tally().count(p.forward() > 0 ? "jump.direction.forward" : p.forward() < 0 ? "jump.direction.back"
                                : p.side() != 0 ? "jump.direction.side" : "jump.direction.up");
                if (p.side() != 0) self.tally().count("jump.side.started");
                say(Phase.COMMIT, p.why());
                planDone(p, "done");
            }
            case LIGHT -> {
                boolean delayedRollAuto = "vary punished roll opener with auto"
                        .equals(p.why());
                if (delayedRollAuto && (body.lastRollAt() != delayedRollAutoFor
                        || body.inPostDodgeWindow(now))) {
                    planDone(p, "roll changed or normal auto still unavailable");
                    return;
                }
                Move m = body.nextLight(now, false, false);
                if (m == null || !lands(m) || !mayThrow(m, 0, keepsRule())) {
                    say(Phase.ANSWER, "held back " + p.why() + ": would be staggered first");
                    planDone(p, "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                Move thrown = body.light(now);
                if (thrown != null) {
                    if (delayedRollAuto) self.tally().count("roll.followup.delayed_auto_thrown");
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not swing");
                }
            }
            case HEAVY -> {
                Move actualHeavy = body.nextHeavy(now);
                if (actualHeavy == null || !lands(actualHeavy,
                        Kit.chargeLead(p.hold() - 2) + actualHeavy.profile.peak, 0)
                        || !mayThrow(actualHeavy, Kit.chargeLead(p.hold() - 2), keepsRule())) {
                    say(Phase.ANSWER, "held back " + p.why() + ": would be staggered first");
                    planDone(p, "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                if (body.heavy(p.hold(), now) != null) {
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not charge");
                }
            }
            case CROUCH -> {
                body.face(target, 180F);
                Move m = kit.crouch;
                Move thrown = m == null || !lands(m) || !mayThrow(m, 0, keepsRule())
                        ? null : body.light(now);
                body.standUp();
                if (thrown != null) {
                    say(Phase.COMMIT, p.why());
                    planDone(p, "done");
                } else {
                    planDone(p, "held back by the rule or could not swing");
                }
            }
            case STRING -> {
                Move m = body.nextLight(now, false, false);
                if (m == null || !lands(m) || !mayThrow(m, 0, keepsRule())) {
                    say(Phase.NEUTRAL, "let the delayed string go");
                    planDone(p, m == null ? "nothing to throw"
                            : !lands(m) ? "let go: would not land" : "held back by the rule");
                    return;
                }
                body.face(target, 180F);
                Move thrown = body.light(now);
                if (thrown != null) {
                    remember(Kind.LIGHT);
                    say(Phase.PRESSURE, "delayed string " + thrown.name());
                    planDone(p, "done");
                } else {
                    planDone(p, "could not swing");
                }
            }
            default -> {
            }
        }
    }

    // ---- movement ----

    /**
     * Movement while a plan waits for its tick. A parry plan lowers a raised guard. A plan with
     * a side or forward step walks that way; roll, guard and parry plans stand still; a plan
     * past its walk-in tick closes in. Otherwise the bot strafes.
     */
    private void holdForPlan(Body body) {
        if (plan != null && plan.kind() == Kind.PARRY && body.guard.up()) body.guard.lower();

        if (plan != null && (plan.side() != 0 || plan.forward() != 0)) body.move(plan.forward(), plan.side(), Body.Pace.WALK);
        else if (plan != null && (plan.kind() == Kind.ROLL ||
                plan.kind() == Kind.GUARD || plan.kind() == Kind.PARRY)) {
            body.stop();
        } else if (plan != null && self.f_19797_ >= plan.walkInFrom()) {
            body.move(1, 0, Body.Pace.WALK);
        } else {
            body.move(0, strafeDir * 0.3F, Body.Pace.WALK);
        }
    }
	/** The last path asked of the navigator, and where it was asked from and to. */
	@Nullable
	private Path lastPath;
	private BlockPos lastPathFrom = BlockPos.f_121853_;
	private BlockPos lastPathTo = BlockPos.f_121853_;
	private int lastPathAt = -1 << 30;

	private void neutral(int now, Body body, Kit kit, LivingEntity target) {
		Personality mind = mind();
		double d = opp.distance;
		double ourReach = kit.longestReach + 0.3;
		double theirReach = theirReach();
		// What we believe we can hit.
		double ourEffective = effectiveReach(body, kit, now);
		// Where we want to be: between close range and the edge of either reach.
		double far = Math.max(ourEffective - 0.3, theirReach + 0.6);
		double want = Mth.m_14139_(mind.range, 1.8, far) + jitter;
		if (tipMove != null) want = tipReach(tipMove) - 0.3 + jitter * 0.25;

		// Far away: close the distance first.
		if (d > want + 4.0) {
			boolean sprint = mind.chase > 0.5 || d > 14.0 || sprintTool;
			if (self.m_142582_(target) && d < 24.0 && !body.dropAhead()) {
				body.move(1.0F, 0.0F, sprint ? Body.Pace.SPRINT : Body.Pace.WALK);
				// Sometimes turn a sprint into a gap closer.
				if (sprint && body.self().m_20142_() && random.m_188500_() < mind.chase * 0.25
						&& gapCloser(now, body, kit, d)) {
					return;
				}
				say(Phase.APPROACH, sprint ? "running in" : "walking in");
			} else {
				// No clear line: ask the navigator, but only when a new path is worth it.
				if (target.m_9236_() == self.m_9236_() && pathWorthTrying(target, now)) {
					self.m_21573_().m_5624_(target, 1.0);
					lastPath = self.m_21573_().m_26570_();
					lastPathFrom = self.m_20183_();
					lastPathTo = target.m_20183_();
					lastPathAt = now;
				}
				body.follow(sprint);
				say(Phase.APPROACH, "finding a way");
			}
			return;
		}
		self.m_21573_().m_26573_();

		// --- feint ---------------------------------------------------------------
		// A step in, then a step out.
		if (now < feintUntil) {
			if (now < feintInUntil && d > theirReach + 0.2) {
				body.move(1.0F, strafeDir * 0.2F, Body.Pace.WALK);
				say(Phase.PROBE, "feint: in");
			} else {
				// Cut the step in short once we turn back out.
				if (feintInUntil > now) { feintInUntil = now; feintUntil = now + 8; }
				body.move(-1.0F, strafeDir * 0.3F, Body.Pace.WALK);
				say(Phase.PROBE, "feint: out");
			}
			return;
		}
		// --- a probe we can afford to draw --------------------------------------
		if (now >= probeReadyAt && opp.action == Opponent.Action.NONE && !breathing) {
			// Slow and irregular on purpose, so it is no rhythm.
			probeReadyAt = now + 60 + random.m_188503_(41);
			Move p = body.nextLight(now, false, body.self().m_20142_());
			if (p != null && !p.profile.jumpable() && d <= p.profile.contactReach() + 0.3 + 0.2
					&& random.m_188500_() < 0.2 + 0.3 * mind.probe) {
				probesLeft = Math.max(1, probesLeft);
			}
		}
		if (probesLeft > 0 && now >= probeAbandonUntil && !breathing && probe(now, body, kit, d, ourReach)) {
			return;
		}

		// --- spacing -----------------------------------------------------------
		if (now >= strafeUntil) {
			strafeDir = random.m_188500_() < 0.5 ? -1 : 1;
			strafeUntil = now + 20 + random.m_188503_(40);
			jitter = (random.m_188500_() - 0.5) * 0.8;
			// Range-minded duelists sometimes space at the tip of their longest tool.
			tipMove = null;
			if (mind.range >= 0.5 && random.m_188500_() < mind.range * 0.5) {
				Move longest = longestMove(kit);
				Move light = body.nextLight(now, false, false);
				if (longest != null && longest != light
						&& (light == null || longest.profile.reach > light.profile.reach + 0.2F)) {
					tipMove = longest;
					self.tally().count("spacing.tip_of." + Tally.roleName(longest));
				}
			}
		}

		// Chase those who keep out of reach.
		boolean chase = knows(PlayerTags.Tag.RANGE_CAMPER) || knows(PlayerTags.Tag.HEALS_AT_RANGE);
		if (now >= feetUntil || feetStale()) {
			chooseFeet(now, body, d, want, ourEffective, theirReach, chase);
		}
		walkFeet(body, d, want, ourEffective, theirReach, chase);

		// --- a jump chosen for spacing ------------------------------------------
		if (chaseJumpAllowed(now) && mind.jump > 0.5
				&& random.m_188500_() < (mind.jump - 0.5) * 0.04 * (0.5 + tier().jumpUse())
				&& d > Math.max(theirReach() + 0.5, ourEffective + 0.5)
				&& d < 7.0 && kit.jump != null) {
			body.face(target, 60.0F);
			body.move(0.85F, 0.0F, Body.Pace.WALK);
			if (startCounterJump(now, body, body.kit(), null)) {
				sideAirPlan = 0.0F;
				self.tally().count("jump.spacing.close_gap");
				say(Phase.NEUTRAL, "jumps into counter range");
				return;
			}
		}

		if (now >= enterUntil) {
			say(feet != Feet.PRESS && !(mind.aggression > 0.7) ? Phase.NEUTRAL : Phase.PRESSURE, feetWhy);
		}

		// --- an entry we have already planned ------------------------------------
		if (now < enterUntil) {
			body.move(1.0F, strafeDir * 0.15F, Body.Pace.WALK);
			if (now % 2 == 0 && commit(now, body, kit, "stepping in")) {
				enterUntil = -1 << 30;
			} else {
				say(Phase.PRESSURE, "stepping in");
			}
			return;
		}

		// --- who moves first ---------------------------------------------------
		// Inside a chain we think more often.
		boolean chainAlive = body.counter() > 0;
		if (now < thinkAt && (!chainAlive || now < chainThinkAt)) return;
		if (chainAlive) chainThinkAt = now + 3;
		thinkAt = now + (int) Math.round(4 + 18 * mind.patience) + random.m_188503_(5);
		if (random.m_188500_() > 0.3 + 0.7 * mind.aggression + (chainAlive ? 0.15 : 0.0)) {
			self.tally().count("neutral.think.passed_on_going_first."
					+ (d <= ourEffective ? "in_its_reach" : "out_of_reach"));
			return;
		}
		self.tally().count("neutral.think.tries_to_go_first."
				+ (d <= ourEffective ? "in_its_reach" : "out_of_reach"));
		if (!breathing && carefulAgainstThem() && !theyAreEmpty()) {
			// Against a careful opponent: feint, or probe with a light.
			if (random.m_188500_() < 0.4) {
				feintInUntil = now + 6; feintUntil = now + 14;
				self.tally().count("feint.started");
				say(Phase.PROBE, "feint");
				return;
			}
			if (now >= probeAbandonUntil && body.nextLight(now, false, false) != null
					&& !body.nextLight(now, false, false).profile.jumpable()) {
				probesLeft = Math.max(probesLeft, 1);
				self.tally().count("neutral.careful.probe");
				return;
			}
		}
		if (chase && d > ourEffective + 0.5 && gapCloser(now, body, kit, d)) return;
		if (breathing || commit(now, body, kit, "going first") || d <= ourEffective) return;
		// Could not commit from out of reach: plan an entry.
		enterUntil = now + 10 + (int) Math.round(20 * mind.aggression);
	}

	private int enterUntil = -1 << 30;

	@Nullable
	private static Move longestMove(Kit kit) {
		Move best = null;
		for (Move m : kit.all) {
			if (m.role.airborne() || m.role == Move.Role.DASH || m.role == Move.Role.RUN_HEAVY
					|| m.role == Move.Role.CROUCH) continue;
			if (best == null || m.profile.reach > best.profile.reach) best = m;
		}
		return best;
	}

	/** Where to stand so this swing just lands, less the margins for stepping and escaping. */
	private double tipReach(Move move) {
		return move.profile.contactReach() + 0.3
				- rangeMargin(move) - escape(move.profile.peak);
	}

	/** Whether stamina was above the entry threshold, so the crossing is decided only once. */
	private boolean aboveEntry = true;

	private void updateBreathing(Body body) {
		Tier t = tier();
		float max = 18.0F;
		float s = body.stamina();
		double frac = s / max;
		double exitAt = Math.max(0.10, t.staminaReserve());
		boolean iron = t.level() >= 4;
		double breathTo = iron ? 0.45 : 0.30;
		if (breathing) {
			// Back in once there is enough to fight on.
			if (frac >= breathTo) breathing = false;
		} else if (frac < exitAt) {
			// Only the crossing is decided, not every tick below it.
			if (aboveEntry) {
				aboveEntry = false;
				breathing = random.m_188500_() >= t.mistakeChance();
				if (forceLog) BksInvaders.LOGGER.info("[duel {}] STAMINA {} at {}",
						self.m_19879_(), breathing ? "breathing" : "fighting on empty",
						String.format(Locale.ROOT, "%.1f", s));
			}
		} else {
			aboveEntry = true;
		}
	}

	/** Whether spending {@code cost} still leaves the tier's reserve. */
	private boolean keepsReserve(Body body, float cost) {
		double reserve = 18.0 * tier().staminaReserve();
		return body.stamina() - cost >= reserve - 0.01F;
	}

	/** How to walk. Chosen on a timer and kept until it runs out or goes stale. */
	private enum Feet { PRESS, BACK_OFF, FLANK, CIRCLE, HOLD }
	private String feetWhy = "circling";

	/** The facts that were true when the feet were chosen — see {@link #feetStale}. */
	private boolean feetSawGuard;
	private boolean feetSawCharge;
	private boolean feetSawBreathing;
	@Nullable private AttackProfile theirLastAttack;

	/** A chosen plan is only as good as the facts it was chosen under. */
	private boolean feetStale() {
		return opp.guarding != feetSawGuard
				|| (opp.action == Opponent.Action.CHARGE) != feetSawCharge
				|| breathing != feetSawBreathing
				|| theyAreEmpty() != feetSawEmpty;
	}

	private void chooseFeet(int now, Body body, double d, double want,
							double ourEffective, double theirReach, boolean chase) {
		Personality mind = mind();
		Tier tier = tier();
		boolean inReach = d <= theirReach + 0.3;
		boolean lowStamina = breathing;
		double health = self.m_21223_() / Math.max(1.0F, self.m_21233_());
		boolean charge = opp.action == Opponent.Action.CHARGE;
		// They cannot act right now.
		boolean stuck = opp.action == Opponent.Action.STAGGER || opp.healing
				|| opp.stamina >= 0.0 && opp.stamina < 0.25
				|| opp.action == Opponent.Action.ATTACK && opp.attack != null && opp.elapsed > opp.attack.contactEnd;
		boolean read = tags.known(PlayerTags.Tag.LINEAR);
		double line = read && tier.level() >= 7 ? tags.strength(PlayerTags.Tag.LINEAR) * tier.readChance() : 0.0;
		double wide = read ? (1.0 - tags.strength(PlayerTags.Tag.LINEAR)) * tier.readChance() : 0.0;
		boolean whiffed = Opponent.since(ourWhiffAt, now, 20);
		boolean landed = Opponent.since(ourHitAt, now, 20);
		backOffTo = 0.0;
		feetSawEmpty = theyAreEmpty();

		// --- inside his charge's reach ------------------------------------------
		double cr = chargeReach();
		if (cr > 0.0 && d <= cr + 0.25) {
			boolean dodge = tier.level() >= 5 && canRollNow(body) && random.m_188500_() < 0.5;
			backOffTo = cr + 0.5;
			setFeet(now, dodge ? Feet.HOLD : Feet.BACK_OFF,
					dodge ? "ready to roll your charge" : "out of your charge's reach", d, want, 8);
			return;
		}

		// --- he is out of stamina -------------------------------------------------
		if (theyAreEmpty() && !lowStamina) {
			setFeet(now, Feet.PRESS, "you are out of stamina", d, want, 10);
			return;
		}

		// --- a masher whose next light can be jumped: stand to its side ----------
		if (tier.level() >= 5 && knows(PlayerTags.Tag.MASHER)
				&& random.m_188500_() < 0.3 + 0.7 * mind.jump) {
			AttackProfile chain = theirNextLight();
			if (chain != null && chain.jumpable()) {
				setFeet(now, Feet.FLANK, chain.lowSide != 0
						? "to your low side for the jump" : "your side, for the jump", d, want, 10);
				flankSide = jumpSide(chain);
				return;
			}
		}

		// --- weigh the options -----------------------------------------------------
		double[] w = new double[Feet.values().length];
		w[Feet.PRESS.ordinal()] = (0.3 + 0.9 * mind.aggression)
				* (stuck ? 2.0 : 1.0) * (d > ourEffective ? 1.5 : 0.6)
				* (breathing ? 0.3 : 1.0)
				+ (chase ? 1.0 : 0.0) + (landed ? 0.5 * mind.aggression : 0.0);
		w[Feet.BACK_OFF.ordinal()] = 0.1 + 0.3 * mind.patience
				+ (breathing ? 1.0 : 0.0)
				+ (health < 0.35 ? 0.6 * (1.0 - mind.risk) : 0.0)
				+ (charge ? 0.8 : 0.0)
				+ (whiffed && inReach ? 0.6 * (1.0 - mind.risk) : 0.0)
				+ (inReach ? 0.6 * wide : 0.0)
				+ (d < want - 0.5 ? 0.8 * mind.range : 0.0);
		// Flanking counts for more near their reach.
		w[Feet.FLANK.ordinal()] = (0.15 + 0.3 * mind.probe
				+ 1.2 * line + (opp.guarding ? 0.8 : 0.0) + (charge ? 0.4 : 0.0)
				+ (lowStamina ? 1.5 : 0.0))
				* (d <= theirReach + 1.0 ? 1.5 : 1.0);
		w[Feet.CIRCLE.ordinal()] = 0.5 + 0.5 * mind.patience;
		w[Feet.HOLD.ordinal()] = 0.04 + 0.12 * mind.patience
				+ (inReach ? 0.1 * mind.counter : 0.0);

		double sum = 0.0;
		for (double x : w) sum += x;
		double roll = random.m_188500_() * sum;
		Feet pick = Feet.CIRCLE;
		for (Feet f : Feet.values()) {
			if ((roll -= w[f.ordinal()]) <= 0.0) { pick = f; break; }
		}
		String why = switch (pick) {
			case PRESS -> stuck ? "they are stuck" : chase ? "they keep out of reach"
					: landed ? "on them after a hit" : d > ourEffective ? "into its reach" : "pressure";
			case BACK_OFF -> breathing ? "to breathe"
					: charge ? "off their charge" : whiffed && inReach ? "out of the punish"
					: health < 0.35 ? "hurt" : inReach && wide > 0.3 ? "out of their wide swings"
					: d < want - 0.5 ? "too close for it" : "resetting";
			case FLANK -> breathing ? "to breathe" : line > 0.3 ? "their line attacks"
					: opp.guarding ? "round their guard" : charge ? "off their charge's line" : "for the angle";
			case HOLD -> inReach ? "bait" : "watching";
			case CIRCLE -> "circling";
		};
		self.tally().count("feet.chose." + pick.name().toLowerCase(Locale.ROOT) + "." + why.replace(' ', '_'));
		if (d <= ourEffective) self.tally().count("feet.chose_in_its_reach."
				+ pick.name().toLowerCase(Locale.ROOT));
		feet = pick;
		sprintTool = random.m_188500_() < sprintUse();
		int dur;
		switch (pick) {
			case PRESS, BACK_OFF -> dur = 8 + random.m_188503_(9);
			case FLANK -> dur = 10 + random.m_188503_(11);
			case HOLD -> dur = 4 + random.m_188503_(7);
			default -> dur = 20 + random.m_188503_(41);
		}
		feetUntil = now + dur;
		if (pick == Feet.FLANK) { flankSide = flankSide(); }
		feetSawGuard = opp.guarding;
		feetSawCharge = charge;
		feetSawBreathing = breathing;
		feetWhy = String.format(Locale.ROOT, "%s: %s at %.1f (want %.1f)%s",
				pick.name().toLowerCase(Locale.ROOT).replace('_', ' '), why, d, want,
				feetFresh ? ", feet free" : "");
		feetFresh = false;
	}

	private void setFeet(int now, Feet pick, String why, double d, double want, int dur) {
		self.tally().count("feet.chose." + pick.name().toLowerCase(Locale.ROOT) + "." + why.replace(' ', '_'));
		feet = pick;
		sprintTool = random.m_188500_() < sprintUse();
		feetUntil = now + dur;
		if (pick == Feet.FLANK) flankSide = flankSide();
		feetSawGuard = opp.guarding;
		feetSawCharge = opp.action == Opponent.Action.CHARGE;
		feetSawBreathing = breathing;
		feetWhy = String.format(Locale.ROOT, "%s: %s at %.1f (want %.1f)%s",
				pick.name().toLowerCase(Locale.ROOT).replace('_', ' '), why, d, want,
				feetFresh ? ", feet free" : "");
		feetFresh = false;
	}

	/**
	 * The light we expect from them next: the chain continuation after their
	 * last attack if it is recent, otherwise their first light.
	 */
	@Nullable
	private AttackProfile theirNextLight() {
		Kit k = theirKit();
		if (k == null || k.lights.isEmpty()) return null;
		if (theirLastAttack != null
				&& self.f_19797_ - theirLastAttackAt <= Math.round((theirLastAttack.chain + 0.7f) * 20)) {
			for (Move m : k.all) if (m.profile == theirLastAttack) return k.light(k.counterAfter(m, m.index)).profile;
			return k.lights.get(Math.min(1, k.lights.size() - 1)).profile;
		}
		return k.light(0).profile;
	}
	private int theirLastAttackAt = -1 << 30;
	private int sawTheirChargeAt = -1 << 30;

	/** How far to back off, when backing off a charge. */
	private double backOffTo;

	private boolean feetSawEmpty;

	/** Whether the current feet plan may sprint. */
	private boolean sprintTool;

    /**
     * Move the body according to the current feet mode: press in, back off,
     * flank, hold still, or circle at the wanted distance. Forward input is
     * dropped when it would walk into the reach of their charge.
     */
    private void walkFeet(Body body, double distance, double want,
                                 double ourEffective, double theirReach, boolean chase) {
        switch (feet) {
            case PRESS -> {
                double keep = Math.max(1.4, ourEffective - 0.4);
                float fwd = notIntoCharge(distance,
                        distance > keep ? 1 : (float) Mth.m_14008_((distance - keep) * 0.9, -1, 1));
                boolean run = (chase && distance > keep + 3) || (theyAreEmpty() && distance > keep + 2)
                        || (sprintTool && distance > keep + 2.5);
                body.move(fwd, strafeDir * 0.15f,
                        run && fwd > 0.5f ? Body.Pace.SPRINT : Body.Pace.WALK);
            }
            case BACK_OFF -> {
                double keep = Math.max(Math.max(want, theirReach + 0.8), backOffTo);
                body.move((float) Mth.m_14008_((distance - keep) * 0.9, -1, 0), strafeDir * 0.3f,
                        Body.Pace.WALK);
            }
            case FLANK -> body.move(notIntoCharge(distance, (float) Mth.m_14008_((distance - want) * 0.9, -0.6, 0.6)),
                    flankSide, Body.Pace.WALK);
            case HOLD -> body.stop();
            default -> {
                float forward = notIntoCharge(distance, (float) Mth.m_14008_((distance - want) * 0.9, -1, 1));
                body.move(forward, (float) (strafeDir * (0.3 + mind().patience * 0.5)),
                        // sprint only to chase, or to bridge a gap with the sprint tool
                        (chase || (sprintTool && distance > want + 2)) && forward > 0.5f
                                ? Body.Pace.SPRINT : Body.Pace.WALK);
            }
        }
    }

    /** How much the invader sprints: scales with chase, less at low tiers. */
    private double sprintUse() {
        return (0.35 + 0.5 * mind().chase) * (tier().level() <= 3 ? 0.6 : 1.0);
    }

    /** Don't walk forward into the reach of their charge. */
    private float notIntoCharge(double distance, float forward) {
        double threat = chargeReach();
        return threat > 0 && forward > 0 && distance < threat + 0.8 ? 0 : forward;
    }

    /**
     * Pick the side that sits further off the player's facing line. In a near
     * tie, flip a coin.
     */
    private int flankSide() {
        LivingEntity t = opp.entity;
        float yaw = self.m_146908_() * 0.017453292F;
        double reach = 0.5;
        double r = offLine(t, self.m_20185_() + Mth.m_14089_(yaw) * reach, self.m_20189_() + Mth.m_14031_(yaw) * reach);
        double l = offLine(t, self.m_20185_() - Mth.m_14089_(yaw) * reach, self.m_20189_() - Mth.m_14031_(yaw) * reach);
        if (Math.abs(r - l) < 2) return random.m_188499_() ? 1 : -1;
        return r > l ? 1 : -1;
    }

    /** How far off their facing line a position sits, in degrees. */
    private static double offLine(LivingEntity t, double x, double z) {
        double toMe = Math.toDegrees(Math.atan2(z - t.m_20189_(), x - t.m_20185_())) - 90.0;
        return Math.abs(Mth.m_14175_(toMe - t.m_146908_()));
    }

    private boolean probe(int now, Body body, Kit kit, double distance, double reach) {
        Move probe = body.nextLight(now, false, body.self().m_20142_());
        if (probe == null || probe.profile.jumpable()) {
            probesLeft = 0;
            return false;
        }
        if (MatchupSafety.afterPerfectDodge(probe, body.patch(), theirKit(), opp.patch) == MatchupSafety.Risk.CAN_PUNISH
                || MatchupSafety.whiffCounter(probe, body.patch(), theirKit(), opp.patch, distance)) {
            self.tally().count("probe.rejected.matchup_counter");
            // stop probing for a while: the matchup punishes this probe
            probesLeft = 0;
            probeAbandonUntil = now + 80;
            return false;
        }
        body.face(opp.entity, 60f);
        // higher tiers back off while an attack is coming that the probe may not be thrown into
        if (tier().level() >= 7 && threat() != null && !mayThrow(probe, 0f, true)) {
            body.move(-0.4f, strafeDir * 0.4f, Body.Pace.WALK);
            self.tally().count("probe.held_for_incoming_attack");
            say(Phase.ANSWER, "waiting for a safe probe");
            return true;
        }
        double want = probe.profile.contactReach() + 0.3 - rangeMargin(probe);
        // If the probe spacing can't be reached within 40 ticks, give up probing for a while
        // instead of oscillating in/out forever.
        if (now - probeSpacingLastAt > 1) probeSpacingStartedAt = now;
        probeSpacingLastAt = now;
        if (distance > want + 0.2 || distance < want - 0.65) {
            if (now - probeSpacingStartedAt >= 40) {
                probesLeft = 0;
                probeAbandonUntil = now + 80;
                self.tally().count("probe.spacing_timeout");
                return false;
            }
        } else
            probeSpacingStartedAt = now;
        if (distance > want + 0.2) {
            body.move(1, strafeDir * 0.2f, Body.Pace.WALK);
            say(Phase.PROBE, "stepping in to probe");
            return true;
        }
        if (distance < want - 0.65) {
            // too close for the probe: back out
            body.move(-1, strafeDir * 0.3f, Body.Pace.WALK);
            say(Phase.PROBE, "making room to probe");
            return true;
        }
        if (body.counter() != 0 || now < thinkAt || !body.chainOpen()) {
            body.move(-0.3f, strafeDir * 0.5f, Body.Pace.WALK);    // wait until the next probe may be thrown.
            return true;
        }
        body.stop();
        Move jab = body.light(now);
        if (jab == null) {
            probesLeft = 0;
            probeAbandonUntil = now + 20;
            self.tally().count("probe.input_unavailable");
            return false;
        }
        probesLeft--;
        thinkAt = now + 20 + random.m_188503_(15);
        say(Phase.PROBE, "probe " + jab.name());
        return true;
    }

    /** The chain-opening light with the best reach for its recovery. */
    private Move safest(Kit kit) {
        Move best = kit.lights.get(0);
        double bestScore = -1;
        for (Move m : kit.lights) {
            if (m.index != 0) continue;
            double score = m.profile.reach - m.profile.recovery * 2.0;
            if (score > bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    // -- Neutral: the weighted menu ---------------------------
    /**
     * Scores every option on the menu at the gap that actually exists —
     * light/heavy, jump attacks, rushes and the crouch attack — and picks one
     * weighted by expected value, preference and variety.
     */
    private boolean commit(int now, Body body, Kit kit, String reason) {
        if (breathing) return false;
        var mind = mind();
        Tier tier = tier();
        double distance = opp.distance;
        double threshold = 0.04 + 0.4 * mind.risk;

        double takePer = theirDamage() * 1.6;
        float react = theirFastestContact() + tier.reactionTicks() * 0.05f * 0.5f;
        boolean inReach = distance <= theirReach() + 0.3;
        boolean rallying = keepsRule();

        // ---- build the menu of things that could come out of us ------------
        List<Option> options = new ArrayList<>();
        double total = 0;

        Move light = body.nextLight(now, false, false);           // the light we would start
        Move heavy = body.nextHeavy(now);                   // the heavy we would start
        Object[][] raw = {
                {Kind.LIGHT, light}, {Kind.HEAVY, heavy},
                {Kind.JUMP_LIGHT, kit.jump}, {Kind.JUMP_HEAVY, kit.airHeavy},
                {Kind.RUSH_LIGHT, kit.dash}, {Kind.RUSH_HEAVY, kit.runHeavy},
                // the crouch attack, but not right after a dodge
                {Kind.CROUCH, kit.crouch != null && !body.inPostDodgeWindow(now) ? kit.crouch : null},
        };
        for (Object[] row : raw) {
            Kind kind = (Kind) row[0];
            Move move = (Move) row[1];
            if (move == null) continue;
            int hold = kind == Kind.HEAVY ? holdFor(kit) : 0;
            String why = "commit.rejected." + (distance <= kit.longestReach + 0.3 ? "close." : "far.")
                    + kind.name().toLowerCase(Locale.ROOT) + ".";

            if (!keepsReserve(body, body.priceOf(move, Math.max(0, hold - 2)))) {
                self.tally().count(why + "stamina_reserve"); continue;
            }

            float lead;                       // how early the move has to be started
            double closeBonus = 0;            // how far the move itself carries us in before it lands
            switch (kind) {
                case JUMP_LIGHT, JUMP_HEAVY -> {
                    if (opp.action != Opponent.Action.ATTACK
                            && opp.action != Opponent.Action.CHARGE && distance <= 4.5) {
                        self.tally().count(why + "no_attack_or_chase"); continue;
                    }
                    if (!chaseJumpAllowed(now)) {
                        self.tally().count(why + "after_defensive_jump"); continue;
                    }
                    lead = 0.25f;
                    closeBonus = 2.0;
                    if (distance < 1.2) {
                        self.tally().count(why + "too_close_to_jump");
                        continue;
                    }
                }
                case HEAVY -> lead = Kit.chargeLead(hold - 2);
                case CROUCH -> lead = 0.1f;
                case RUSH_LIGHT, RUSH_HEAVY -> {
                    // the gap the run has to cover before the move reaches them
                    double carry = Math.max(0, distance - (move.profile.reach + 0.3 - escape(move.profile.contactStart)));
                    if (distance < 2.5 || carry > 4.5) {
                        self.tally().count(why + (distance < 2.5 ? "too_close_to_rush" : "too_far_to_rush"));
                        continue;
                    }
                    closeBonus = carry;
                    lead = (float) Math.max(0.1, carry / 0.28 / 20.0);
                }
                default -> { lead = 0; }
            }
            float hit = move.profile.peak;
            // preview the worst-case step-back so we never launch at a ghost
            if (!lands(move, hit, closeBonus)) {
                self.tally().count(why + "would_not_land_if_they_step_back");
                continue;
            }
            if (!mayThrow(move, lead, rallying)) {
                self.tally().count(why + "the_rule");
                continue;
            }

            // ---- expected value ----------------------------------------------
            double pHit = neutralHitChance(move, lead);
            // player habits shift the odds: early rollers get caught by jumps; retreating
            // players, range campers and healers get caught by rushes
            switch (kind) {
                case JUMP_LIGHT, JUMP_HEAVY -> pHit += knows(PlayerTags.Tag.EARLY_ROLLER) ? 0.1 : 0;
                case RUSH_LIGHT, RUSH_HEAVY -> pHit += (opp.closing < -0.05 || knows(PlayerTags.Tag.RANGE_CAMPER) || opp.healing)
                        ? 0.2 : -0.05;
                default -> { }
            }
            pHit = Mth.m_14008_(pHit, 0.05, 0.95);

            double gain = ourDamage(move);

            // How punishable the move is in this matchup: after a perfect dodge, or on a whiff.
            MatchupSafety.Risk strikeRisk = MatchupSafety.afterPerfectDodge(
                    move, body.patch(), theirKit(), opp.patch);
            boolean whiffRisk = MatchupSafety.whiffCounter(move, body.patch(), theirKit(), opp.patch, distance);
            double punishChance = move.profile.recovery > react ? 1.0 : 0.25;
            if (strikeRisk == MatchupSafety.Risk.TOO_LATE && !whiffRisk && !move.profile.jumpable()) punishChance = 0.25;
            self.tally().count(why + "matchup." + strikeRisk.name().toLowerCase(Locale.ROOT)
                    + (whiffRisk ? ".whiff_risk" : ".no_immediate_whiff_counter"));
            double pMiss = 1.0 - pHit;
            double pPunished = (knows(PlayerTags.Tag.PUNISHER) ? 0.9 : 0.55) * punishChance;
            double cost = -takePer * punishChance;

            if (cost < -threshold) {
                self.tally().count(why + "their_punish_over_its_risk_budget");
                continue;
            }

            double ev = pHit * gain - pMiss * pPunished * takePer * (1.2 - mind.risk);
            // a heavy started inside their reach risks being interrupted
            if (kind == Kind.HEAVY && inReach) ev -= takePer * (lead > react ? 0.45 : 0.15);
            // Expected value says whether the move is good; character says how much we LIKE it.
            // Each recent repeat of the same kind halves its weight, and what was learned
            // about the player scales it further.
            double w = preference(kind, mind, tier)
                    * (1 + 4 * ev)
                    * Math.pow(0.5, repeats(kind))
                    * learned(move);
            // the tip move is weighted up
            if (tipMove != null && tipMove == move) w *= 3;
            if (w <= 0) continue;
            options.add(new Option(kind, move, hold, w));
            total += w;
        }

        if (options.isEmpty()) {
            self.tally().count("commit.nothing_worth_throwing." + (distance <= kit.longestReach + 0.3 ? "close" : "far") + "." + Tally.key(reason, null));
            return false;
        }
        self.tally().count("commit.had_options." + (distance <= kit.longestReach + 0.3 ? "close" : "far") + "." + Tally.key(reason, null));

        // -- weighted pick ---
        Kind bestKind;
        Move best;
        int bestHold;
        double pick = random.m_188500_() * total;
        Option winner = options.get(options.size() - 1);
        for (Option candidate : options) {
            pick -= candidate.weight();
            if (pick <= 0) { winner = candidate; break; }
        }
        bestKind = winner.kind();
        best = winner.move();
        bestHold = winner.hold();
        if (random.m_188500_() < 0.5 * tier.mistakeChance()) bestKind = Kind.LIGHT;

        body.face(opp.entity, 180f);
        switch (bestKind) {
            case JUMP_LIGHT, JUMP_HEAVY -> {
                if (distance > 4.5) {
                    // too far to jump from here: run in first
                    rushKind = bestKind;
                    rushStart = now;
                    body.move(1, 0, Body.Pace.SPRINT);
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": running into the jump");
                    return true;
                }
                sideAirPlan = 0;
                // jump far enough to meet them at the move's contact reach
                body.move(jumpForwardInput(distance, best == null ? kit.longestReach : best.profile.contactReach()), 0, Body.Pace.WALK);
                if (startCounterJump(now, body, kit, bestKind)) {
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": " + (bestKind == Kind.JUMP_HEAVY ? "jump heavy" : "jump attack"));
                    return true;
                }
                return false;
            }
            case CROUCH -> {
                body.crouch(now);
                plan = new Plan(Kind.CROUCH, now + 2, 0, 0f, reason + ": crouch attack");
                planned();
                remember(Kind.CROUCH);
                say(Phase.COMMIT, reason + ": crouching");
                return true;
            }
            case RUSH_LIGHT, RUSH_HEAVY -> {
                // the rush controller runs in and throws the move once it lands
                rushKind = bestKind;
                rushStart = now;
                remember(bestKind);
                say(Phase.COMMIT, reason + ": " + (bestKind == Kind.RUSH_HEAVY ? "running heavy" : "dash attack"));
                return true;
            }
            default -> {
                Move m = bestKind == Kind.HEAVY ? body.heavy(bestHold, now) : body.light(now);
                if (m != null) {
                    remember(bestKind);
                    say(Phase.COMMIT, reason + ": " + m.name());
                    return true;
                }
                return false;
            }
        }
    }

    private record Option(Kind kind, Move move, int hold, double weight) { }

    /** Personality times tier availability: the preference for the kind. */
    private double preference(Kind kind, Personality mind, Tier tier) {
        double stable = 0.5 + tier.jumpUse();
        return switch (kind) {
            case LIGHT -> 1.0;
            case HEAVY -> 0.25 + 0.75 * mind.heavy + (opp.guarding ? 0.3 : 0);
            case CROUCH -> 0.1 + 0.4 * mind.probe;
            case JUMP_LIGHT -> (0.2 + 0.8 * mind.jump) * stable;
            case JUMP_HEAVY -> (0.2 + 0.6 * mind.jump) * (0.3 + 0.9 * mind.heavy) * stable;
            case RUSH_LIGHT -> 0.2 + 0.8 * mind.chase;
            case RUSH_HEAVY -> (0.2 + 0.6 * mind.chase) * (0.3 + 0.9 * mind.heavy);
            default -> 0;
        };
    }

    /** Sprint in on the committed rush and throw its move once it will land. */
    private boolean rush(int now, Body body, Kit kit, LivingEntity target) {
        if (rushKind == null) return false;
        boolean air = rushKind == Kind.JUMP_LIGHT || rushKind == Kind.JUMP_HEAVY;
        Move finisher = air
                ? (rushKind == Kind.JUMP_HEAVY ? kit.airHeavy : kit.jump)
                : (rushKind == Kind.RUSH_HEAVY ? kit.runHeavy : kit.dash);
        if (finisher == null || now - rushStart > 30
                || opp.action == Opponent.Action.ROLL) {
            rushKind = null;
            return false;
        }
        body.face(target, 30f);
        body.move(1, 0, Body.Pace.SPRINT);
        if (air) {
            if (opp.distance < 1.2 || breathing || !chaseJumpAllowed(now)) { rushKind = null; return false; }
            if (now - rushStart >= 2 && sprintJumpReady(body)
                    && lands(finisher, 0.25f + finisher.profile.peak, 2.0)
                    && mayThrow(finisher, 0.25f, keepsRule())
                    && startCounterJump(now, body, kit, rushKind)) {
                sprintAirPlan = true;   // a dash into the jump IS a sprint jump
                rushKind = null;
                say(Phase.COMMIT, "sprint jump attack");
            }
            return true;
        }
        // throw once sprinting for two ticks and the move will land
        if (self.m_20142_() && now - rushStart >= 2 && lands(finisher)
                && mayThrow(finisher, 0, keepsRule())) {
            Move m = rushKind == Kind.RUSH_HEAVY ? body.heavy(0, now) : body.light(now);
            if (m != null) {
                if (postRollRushAt == rushStart) { self.tally().count("roll.followup.running_thrown"); postRollRushAt = -1 << 30; }
                say(Phase.COMMIT, m.name());
                rushKind = null;
            }
        }
        return true;
    }

    /** The last four committed kinds, newest first, for the variety discount. */
    private final ArrayDeque<Kind> recent = new ArrayDeque<>();

    private void remember(Kind kind) {
        recent.addFirst(kind);
        while (recent.size() > 4) recent.removeLast();
    }

    /** The family a kind belongs to: jumps and rushes, or none. */
    @Nullable
    private static String family(Kind kind) {
        return switch (kind) {
            case JUMP_LIGHT, JUMP_HEAVY -> "jump";
            case RUSH_LIGHT, RUSH_HEAVY -> "rush";
            default -> null;
        };
    }

    private int repeats(Kind kind) {
        int n = 0;
        for (Kind k : recent) if (k == kind || family(k) == family(kind) && family(kind) != null) n++;
        return n;
    }

    private int holdFor(Kit kit) {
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
        farSince = d > InvaderConfig.TELEPORT_FAR.get() ? farSince == -1073741824 ? now : farSince : -1073741824;
        if (d > 8.0 && phase == Phase.APPROACH) {
            if (stuckSince == -1073741824 || d < stuckBest - 1.0) {
                stuckBest = d;
                stuckSince = now; // still closing by at least a block
            }
        } else {
            stuckSince = -1073741824;
            stuckBest = Double.MAX_VALUE;
        }
        boolean liquid = self.m_20077_() || self.m_5842_() && !target.m_20069_();
        liquidSince = liquid ? liquidSince == -1073741824 ? now : liquidSince : -1073741824;

        // Outside liquid, only teleport when not busy and not drinking.
        String why = farSince != -1073741824 && now - farSince >= 60 ? "far"
                : stuckSince != -1073741824 && now - stuckSince >= InvaderConfig.TELEPORT_STUCK_SECONDS.get() * 20 ? "stuck"
                : liquidSince != -1073741824 && now - liquidSince >= 20 ? self.m_20077_() ? "lava" : "water"
                : null;
        if (why == null
                || !liquid && (body.inAction() || body.airborne() || body.charging() || now < healUntil)) return false;

        Vec3 to = teleportSpot(target);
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
            double r = 8 + random.m_188500_() * 4;
            int x = Mth.m_14107_(target.m_20185_() + Math.cos(angle) * r);
            int z = Mth.m_14107_(target.m_20189_() + Math.sin(angle) * r);
            int y0 = Mth.m_14107_(target.m_20186_());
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

    /** Decays fear, faster at higher health, and marks panic or fright. */
    private void updateFear(int now, Body body) {
        double health = self.m_21223_() / Math.max(1f, self.m_21233_());
        fear = Math.max(0, fear - tier().calmPerSecond() / 20.0 * (0.4 + 0.6 * Mth.m_14008_(health, 0, 1)));
        // Panic holds only while fear stays high.
        if (fear >= 80) {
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
        if (last != -1073741824 && last == fearRollAt) {
            return body.currentAt() > last || body.jump.startedAt() > last || tookHitAt > last;
        }
        return last == -1073741824 || !Opponent.since(last, self.f_19797_, 20)
                || tookHitAt > last;
    }

    /** Length of a drink in ticks. */
    private static final int DRINK_TICKS = 32;

    /** Yaw away from the opponent, 120 to 150 degrees to a random side. */
    private float fleeYaw() {
        int side = random.m_188499_() ? 1 : -1;
        return self.body().yawTo(opp.entity) + side * (120.0f + random.m_188501_() * 30.0f);
    }

    /**
     * The panic action for this tick: sometimes a roll away if allowed and
     * affordable, otherwise backing off while facing the target.
     */
    private boolean panic(int now, Body body, Kit kit, LivingEntity target) {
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
        if (self.flasks() <= 0 || now < healReadyAt
                || self.m_21223_() / self.m_21233_() >= InvaderConfig.HEAL_BELOW.get()) {
            roomSince = -1073741824;
            roomAgainstWall = 0;
            return false;
        }
        double reach = theirReach();
        double safe = Math.max(6.0, reach + 3.0);
        boolean opening = opp.distance >= Math.max(6.0, reach + 2.0)
                && opp.action != Opponent.Action.ATTACK && opp.action != Opponent.Action.CHARGE
                && opp.distance - Math.max(0, opp.closing) * 32 > reach + 1.0;
        if (!opening) {
            roomSince = -1073741824;
            roomAgainstWall = 0;
            return false;
        }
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
        if (roomSince == -1073741824 || now - roomLastAt > 10) {
            roomSince = now; // fresh clock
        }
        roomLastAt = now;
        roomAgainstWall = self.f_19862_ ? roomAgainstWall + 1 : 0;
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
        if (now >= healUntil - 1) { // finish on the last tick of the drink
            healUntil = -1073741824;
            self.finishDrinking();
        }
        say(Phase.HEAL, "drinking");
    }

    private void learn(int now, Kit kit) {
        Opponent o = opp;
        Body body = self.body();
        // A stagger just ended: watch a few ticks for a panic roll out of it.
        if (o.staggerEndedAt != seenStaggerEnd && o.staggerEndedAt != -1073741824) {
            seenStaggerEnd = o.staggerEndedAt;
            if (watchPanicUntil != -1073741824 && now > watchPanicUntil) {
                panicEvidence = Math.max(0, panicEvidence - 1);
                tags.observe(PlayerTags.Tag.PANIC_ROLLER, false);
            }
            watchPanicUntil = now + 8;
        }
        // The move of ours they may be reacting to; a charge released into its swing keeps the charge's start.
        Move observedMove = body.charging() ? body.chargingMove() : body.current();
        if (body.charging()) {
            earlyChargeMove = observedMove;
            earlyChargeAt = now - body.chargeAge(now);
        }
        int observedAt = body.charging() ? now - body.chargeAge(now) : body.currentAt();
        if (!body.charging() && observedMove == earlyChargeMove && observedAt - earlyChargeAt <= kit.maxCharge + 3) {
            observedAt = earlyChargeAt;
        }
        boolean watching = observedMove != null && (body.charging() || body.swinging());
        if (watching && observedAt != earlyWindowFor) {
            earlyWindowFor = observedAt;
            earlyRolled = false;
        }
        if (watching && !body.charging() && body.elapsed() >= observedMove.profile.contactStart
                && earlyObservedFor != observedAt) {
            tags.observe(PlayerTags.Tag.EARLY_ROLLER, earlyRolled);
            earlyObservedFor = observedAt;
        }
        if (o.rollStartedAt != seenRollStart && o.rollStartedAt != -1073741824) {
            seenRollStart = o.rollStartedAt;
            if (o.knownRollTiming()) {
                learnedProtection = o.rollProtectionAge();
                learnedRollResponse = o.elapsed + o.rollActionIn();
            }
            if (o.knownRollTiming()) {
                learnedRollAge = 0.5F * learnedRollAge + 0.5F * o.rollCatchAge();
            }
            Move ours = observedMove;
            boolean threatened = ours != null
                    && (body.charging() || body.swinging() && body.elapsed() < ours.profile.contactEnd);
            tags.observe(PlayerTags.Tag.ROLL_SPAMMER, !threatened);
            if (threatened) {
                // Seconds left until our blade would have made contact.
                float toContact = body.charging() ? body.chargeLeft(now) * 0.05F + ours.profile.contactStart
                        : ours.profile.contactStart - body.elapsed();
                if (toContact > 0.3F && earlyObservedFor != observedAt) {
                    tags.observe(PlayerTags.Tag.EARLY_ROLLER, true);
                    earlyObservedFor = observedAt;
                    earlyRolled = true;
                    self.tally().count("roll.pattern.early_observed");
                }
                tags.observe(PlayerTags.Tag.LATE_ROLLER, toContact < 0.08F);
            }
            if (watchPanicUntil != -1073741824 && now <= watchPanicUntil) {
                float delay = Math.max(0, now - o.staggerEndedAt) * 0.05F;
                learnedPanicDelay = panicEvidence == 0 ? delay : 0.5F * learnedPanicDelay + 0.5F * delay;
                learnedRollObservationAge = Math.min(0.1F, Math.max(0.0F, o.elapsed));
                panicEvidence = Math.min(3, panicEvidence + 1);
                tags.observe(PlayerTags.Tag.PANIC_ROLLER, true);
                self.tally().count("roll.pattern.post_stagger_observed");
                watchPanicUntil = -1073741824;
            }
        }
        if (o.rollEndedAt != seenRollEnd && o.rollEndedAt != -1073741824) {
            seenRollEnd = o.rollEndedAt;
            learnedRollRetreat = Math.max(0.0, o.lastRollRangeChange);
            learnedRollAngle = o.rollAngle;
            tags.observe(PlayerTags.Tag.LATERAL_ROLLER, o.rollAngle > 50.0F && o.rollAngle < 130.0F);
            watchRollAttackUntil = now + 10;
        }
        boolean charging = o.action == Opponent.Action.CHARGE;
        if (charging) {
            sawTheirChargeAt = now;
            if (!wasTheirCharge) {
                theirChargeStartedAt = now;
            }
        } else if (wasTheirCharge && theirChargeStartedAt != -1073741824) {
            theirChargeTicks = 0.7 * theirChargeTicks + 0.3 * (now - theirChargeStartedAt);
        }
        wasTheirCharge = charging;
        if (o.attackStartedAt != seenAttackStart && o.attackStartedAt != -1073741824) {
            seenAttackStart = o.attackStartedAt;
            AttackProfile expected = theirNextLight();
            boolean outOfCharge = Opponent.since(sawTheirChargeAt, now, 2);
            readTheirAttack = o.attack != null
                    && (outOfCharge || expected != null && expected.name.equals(o.attack.name)) ? o.attackStartedAt
                    : -1073741824;
            theirAttackFromCharge = o.attack != null && outOfCharge ? o.attackStartedAt : -1073741824;
            if (o.attack != null) {
                theirLastAttack = o.attack;
                theirLastAttackAt = o.attackStartedAt;
            }
            if (now <= watchRollAttackUntil) {
                tags.observe(PlayerTags.Tag.ROLL_ATTACKER, true);
                watchRollAttackUntil = -1073741824;
            }
            if (now <= watchPunishUntil) {
                tags.observe(PlayerTags.Tag.PUNISHER, true);
                watchPunishUntil = -1073741824;
            }
            boolean weSwing = body.current() != null && body.swinging();
            tags.observe(PlayerTags.Tag.TRADER, weSwing);
            boolean chained = Opponent.since(lastTheirAttackEnd, now, 8);
            tags.observe(PlayerTags.Tag.MASHER, chained);
            if (o.attack != null) {
                tags.observe(PlayerTags.Tag.PROBER, o.distance > o.attack.reach - 0.3);
                tags.observe(PlayerTags.Tag.LINEAR,
                        o.attack.sweep == AttackProfile.Sweep.THRUST || o.attack.sweep == AttackProfile.Sweep.VERTICAL);
            }
            tags.observe(PlayerTags.Tag.PRESSURER, o.distance < kit.longestReach);
        }
        if (o.attackEndedAt != -1073741824 && o.attackEndedAt == now) {
            lastTheirAttackEnd = now;
        }
        // Windows that ran out without the evidence count against the tag.
        if (watchPanicUntil != -1073741824 && now > watchPanicUntil) {
            panicEvidence = Math.max(0, panicEvidence - 1);
            tags.observe(PlayerTags.Tag.PANIC_ROLLER, false);
            watchPanicUntil = -1073741824;
        }
        if (watchRollAttackUntil != -1073741824 && now > watchRollAttackUntil) {
            tags.observe(PlayerTags.Tag.ROLL_ATTACKER, false);
            watchRollAttackUntil = -1073741824;
        }
        if (watchPunishUntil != -1073741824 && now > watchPunishUntil) {
            tags.observe(PlayerTags.Tag.PUNISHER, false);
            watchPunishUntil = -1073741824;
        }
        if (o.healStartedAt != seenHeal && o.healStartedAt != -1073741824) {
            seenHeal = o.healStartedAt;
            tags.observe(PlayerTags.Tag.HEALS_AT_RANGE, o.distance > 6.0);
        }
        if (o.jumpedAt != seenJump && o.jumpedAt != -1073741824) {
            seenJump = o.jumpedAt;
            tags.observe(PlayerTags.Tag.JUMPER, true);
        }
        // Slow habits are sampled once a second.
        if (now % 20 == 0) {
            if (o.stamina >= 0.0) {
                tags.observe(PlayerTags.Tag.BURNS_STAMINA, o.stamina < 0.3);
            }
            tags.observe(PlayerTags.Tag.TURTLE, o.guarding);
            double ourReach = kit.longestReach + 0.3;
            tags.observe(PlayerTags.Tag.RANGE_CAMPER, o.distance > ourReach + 2.0 && o.closing <= 0.02);
            tags.observe(PlayerTags.Tag.APPROACHER, o.sprinting && o.closing > 0.15);
            if (now % 100 == 0) {
                tags.observe(PlayerTags.Tag.JUMPER, false);
            }
            tags.observe(PlayerTags.Tag.HIT_AND_RUN, Opponent.since(lastTheirAttackEnd, now, 20) && o.closing < -0.1);
        }
    }

    private boolean knows(PlayerTags.Tag tag) {
        // A tag only counts when this tier manages to read it.
        return tags.has(tag) && random.m_188500_() < tier().readChance();
    }

    // === Feasibility ===

    /** Spacing margin kept for grounded moves; airborne and crouching moves get none. */
    private static double rangeMargin(Move move) {
        return move.role.airborne() || move.role == Move.Role.CROUCH ? 0.0 : 0.5;
    }

    /** This heavy is only allowed from 3.5 blocks or further. */
    private static boolean minimumRangeAllows(Move move, double distance) {
        String id = String.valueOf(move.animation.registryName());
        return !id.endsWith("/bk_assembly/great_katana/onehanded/heavy_1_uncharged")
            || distance >= 3.5;
    }

    /** Contact reach plus 0.3 blocks of slack, less the spacing margin, against the given distance. */
    private boolean reaches(Move move, double distance, float horiz) {
        return minimumRangeAllows(move, distance)
            && move.profile.contactReach() + 0.3 - rangeMargin(move) >= distance;
    }

    /**
     * Can {@code move}, started now, land on the foe as it will be at contact?
     */
    private boolean lands(Move move, float seen, double horiz) {
        if (opp.action == Opponent.Action.ROLL && opp.knownRollTiming()) {
            float speed = ((AttackAnimation) move.animation.get())
                .getPlaySpeed(self.body().patch(), (DynamicAnimation) move.animation.get());
            if (!Float.isFinite(speed) || speed <= 0.0F) return false;
            float contactAge = Math.max(0.0F, seen - move.profile.peak) + move.profile.peak / speed;
            Vec3 contact = opp.positionAt(contactAge);
            return minimumRangeAllows(move, contact.m_82554_(self.m_20182_()) - horiz)
                && contactAge >= opp.rollVulnerableIn() - 0.001F
                && canAimAt(contact)
                && move.profile.contactReach() + 0.3 - rangeMargin(move) >= contact.m_82554_(self.m_20182_()) - horiz;
        }

        double advance = opp.action == Opponent.Action.ATTACK && opp.attack != null
            ? opp.attack.forwardTravel(opp.elapsed, seen)
            : opp.closing * 20.0 * Math.min(0.2F, seen);
        double atContact = move.role.airborne()
            ? Math.max(0.0, opp.distance - advance - horiz)
            : distanceAtContact(seen, horiz);
        return minimumRangeAllows(move, atContact)
            && move.profile.contactReach() + 0.3 - rangeMargin(move) >= atContact;
    }

    private boolean lands(Move move) {
        return lands(move, move.profile.peak, 0.0);
    }

    /**
     * Where they will be when our swing connects, counting how far they can
     * walk away once they are free to move.
     */
    private double distanceAtContact(float seen, double horiz) {
        if (opp.action == Opponent.Action.ATTACK && opp.attack != null) {
            // Their own attack carries them; use their predicted position.
            return Math.max(0.0, opp.positionAt(seen).m_82554_(self.m_20182_()) + escape(seen) - horiz);
        }
        double drift = opp.closing * 20.0 * Math.min(Math.max(0.0F, seen), 0.1F);
        return Math.max(0.0, opp.distance - drift + escape(seen) - horiz);
    }

    /** How far the foe can walk back within {@code seen} seconds once their current action frees them. */
    private double escape(float seen) {
        float busy = switch (opp.action) {
            case ATTACK -> opp.attack == null ? 0 : Math.max(0F, opp.attack.moveFree - opp.elapsed);
            case ROLL -> opp.rollMovementLeft();
            case STAGGER -> opp.movementLockLeft;
            // A charging foe is taken as rooted until it strikes.
            case CHARGE -> Float.POSITIVE_INFINITY;
            default -> opp.movementLockLeft;
        };
        float usable = seen - Math.max(0.1F, busy);
        return usable <= 0 ? 0 : walkBackPace() * usable;
    }

    /**
     * Their walking pace in blocks per second, with the sprint bonus taken out
     * of the speed attribute and slowed by item use, guarding and sneaking.
     */
    private double walkBackPace() {
        LivingEntity them = opp.entity;
        double base = them.m_21051_(Attributes.f_22279_) == null ? 0.1 : them.m_21133_(Attributes.f_22279_);
        if (them.m_20142_()) base /= 1.3;
        double speed = 4.3F * base / 0.1;
        if (them.m_6117_()) speed *= 0.2;
        else if (opp.guarding) speed *= PoiseRules.guardMoveSpeed();
        if (them.m_6047_()) speed *= 0.3;
        return speed;
    }

    /** Reach of our next light, or our fastest move, less what they can walk back before it peaks. */
    private double effectiveReach(Body body, Kit kit, int now) {
        Move move = body.nextLight(now, false, false);
        if (move == null) move = kit.fastest;
        return move.profile.contactReach() + 0.3 - rangeMargin(move) - escape(move.profile.peak);
    }

    /** Our hit with {@code move} as a fraction of their max health. */
    private float ourDamage(Move move) {
        double attack = self.m_21133_(Attributes.f_22281_);
        float max = Math.max(1.0F, opp.entity.m_21233_());
        return (float) (attack * move.damage / max);
    }

    // === Armour ===

    private boolean theirArmourAt(float seen) {
        Kit kit = theirKit();
        AttackProfile threat = threat();
        if (threat == null || kit == null) return false;
        for (Move move : kit.all) if (move.profile == threat) return move.armouredAt(seen);
        PoiseBridge.Window platform = PoiseBridge.windowFor(opp.entity.m_21205_(), opp.entity.m_21206_().m_41619_());
        if (!platform.hyperArmor()) return false;
        float start = threat.transition + platform.delay() * 0.05F;
        return seen >= start && seen <= start + platform.duration() * 0.05F;
    }

    private float theirHitDamage() {
        Kit their = theirKit();
        AttackProfile c = threat();
        if (their != null && c != null) {
            for (Move m : their.all) if (m.profile == c) return theirDamage() * m.damage;
        }
        return theirDamage();
    }

    private double theirReach() {
        Kit their = theirKit();
        return their == null ? 3.5 : their.longestReach + 0.3;
    }

    private float theirFastestContact() {
        Kit their = theirKit();
        return their == null ? 0.35F : their.fastest.profile.contactStart;
    }

    /** Their kit, or null when they have no patch or it cannot be built. */
    @Nullable
    private Kit theirKit() {
        if (opp.patch == null) return null;
        try {
            return Kit.of(opp.patch);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Their attack damage as a fraction of our max health. */
    private float theirDamage() {
        LivingEntity them = opp.entity;
        double base = them.m_21051_(Attributes.f_22281_) != null
            ? them.m_21133_(Attributes.f_22281_) : 4.0;
        return (float) (base / Math.max(1, self.m_21233_()));
    }

    private void say(Phase phase, String intent) {
        self.tally().said(phase, intent);
        this.phase = phase;
        if (!intent.equals(this.intent)) {
            this.intent = intent;
            // Always tallied; printed only when decision logging is on.
            if (forceLog || InvaderConfig.LOG_DECISIONS.get()) {
                BksInvaders.LOGGER.info("[duel {} {}] {} - {} | tags: {}",
                    self.m_19879_(), mind().label(), phase, intent, tags.summary());
            }
        }
    }
}
