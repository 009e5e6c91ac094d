/*
 * Builds a combat record for one invader: Tally takes calls from the invader's tick and from its
 * damage, guard, contact and intent hooks, and passes each one to the current Fight while there is
 * one. A Fight turns these calls into three things: counters in a sorted map, a tab-separated
 * event log, and short-lived open events. The open events are a swing, a threat from an opponent's
 * attack, a roll, a jump, a guard raise and pending hits; each is opened on one tick, updated on
 * later ticks and closed into outcome counters. The calling thread renders the report, the counter
 * JSON and the event file, and one daemon thread writes them to disk. Each Tally method that calls
 * into a Fight does so through guard, so a RuntimeException is logged rather than thrown.
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.HitAnimation;
import yesman.epicfight.api.animation.types.KnockdownAnimation;
import yesman.epicfight.api.animation.types.LongHitAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Records every fight of one invader: counters per tick and per event, an event log,
 * and a readable report, written on a background thread into {@link #folder()}.
 */
public final class Tally {

	/**
	 * Waits up to five seconds for the queued records to be written.
	 */
	public static void flush() {
		try {
			// Waits by submitting an empty task. WRITER has one thread that runs tasks in the
			// order they were submitted, so the no-op finishes only after every write queued
			// before it. A timeout, an interruption or a failure is only logged, so callers never
			// get an exception.
			WRITER.submit(() -> {}).get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			BksInvaders.LOGGER.warn("[invaders] the fight records were not all written: {}", e.toString());
		}
	}

	/**
	 * One daemon thread does every disk write, so the writes of one fight land in the order write
	 * queued them. A final record therefore cannot be overwritten by an earlier running save.
	 * Because the thread is a daemon, it does not keep the process alive.
	 */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "bks_invaders fight records");
		t.setDaemon(true);
		return t;
	});

	/** A tick that has not happened. */
	private static final int NEVER = -1_073_741_824;

	private static final double BODY_RADIUS = 0.3;

	/** Ticks between saves of a running record. */
	private static final int SAVE_EVERY = 600;

	/** Event lines kept per fight; the counters go on past it. */
	private static final int MAX_EVENTS = 30_000;

	/** Distance within which a fight with the target begins. */
	private static final double ENGAGE = 24.0;

	/**
	 * FILE_STAMP goes into file names, so it has no spaces or colons. WALL is the readable start
	 * time shown in reports and in index.tsv.
	 */
	private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
	private static final DateTimeFormatter WALL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final InvaderEntity self;

	/** The fight now, if there is one. */
	@Nullable
	private Fight fight;
	/** Numbers the fights of this invader. */
	private int fightNo;

	/** The test under way, or empty. */
	private String testId = "";
	/**
	 * testId and testText are copied into a Fight only when it is constructed. Calling label
	 * during a fight therefore affects the next fight, not the one already running.
	 */
	private String testText = "";

	private static final int ROLL_TICKS = 15;

	public Tally(InvaderEntity self) {
		this.self = self;
	}

	/** Where the records go. */
	public static Path folder() {
		// A relative path, so it resolves against the process's working directory.
		return Paths.get("bks_invaders", "fights");
	}

	/**
	 * Any RuntimeException thrown while reading RECORD_FIGHTS counts as on, so recording stays
	 * enabled when the setting cannot be read.
	 */
	private static boolean on() {
		try {
			return InvaderConfig.RECORD_FIGHTS.get();
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	/**
	 * Kept by each Tally and compared with its own invader's tick. The "below errorAt" test
	 * lets a log through when this invader's tick is smaller than the stored one. The NEVER start
	 * means the first failure is always logged.
	 */
	private int errorAt = NEVER;

	/** Runs a part of the record; a failure is logged at most once a minute and never stops the fight. */
	private void guard(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			// Example: a failure logged at 5000 blocks further logs until f_19797_ passes 6200. A
			// value below 5000 logs again and moves the mark.
			if (self.f_19797_ - errorAt > 1200 || self.f_19797_ < errorAt) {
				errorAt = self.f_19797_;
				BksInvaders.LOGGER.error("[invaders] the fight record threw; the fight carries on", e);
			}
		}
	}

	/**
	 * Starts, follows and ends fights once a tick, on the server only.
	 */
	public void tick(int now) {
		// Nothing is recorded when on() is false or when the f_46443_ flag of m_9236_() is set. In
		// those cases an existing fight is neither advanced, finished nor saved.
		if (!on() || self.m_9236_().f_46443_) return;
		guard(() -> {
		LivingEntity target = self.m_5448_();
		// A fight ended by finish is only dropped here, on the next tick, so headline() and file()
		// still see it until then. A new fight can start later in the same call.
		if (fight != null && fight.done) fight = null;

		// While m_6084_() is false on the invader, the fight is neither started nor advanced; it
		// is closed through died or removed instead.
		if (!self.m_6084_()) return;

		if (target != null && target.m_6084_() && !target.m_5833_()) {
			// Switching to a target with a different UUID finishes the current fight before a new
			// one may start, so each Fight follows one opponent.
			if (fight != null && !fight.opponentId.equals(target.m_20148_())) {
				fight.finish("a new opponent", now);
				fight = null;
			}
			// A fight starts only within ENGAGE blocks. fightNo is incremented before use, so the
			// first fight is number 1 and its file name has no suffix, and the second gets "_2".
			if (fight == null && self.m_20270_(target) <= ENGAGE) {
				fight = new Fight(++fightNo, target, now);
			}
		}
		// Once a fight has begun it is ticked on every call, even when the target is null or dead.
		// This lets it count time without an opponent and notice the opponent's death or return.
		if (fight != null) fight.tick(now, target);
		});
	}

	/** What the duel goal says it is doing. */
	public void said(DuelGoal.Phase phase, String intent) {
		// An intent that arrives while there is no fight is dropped; it is not kept for a fight
		// that starts later.
		if (fight != null) guard(() -> fight.said(phase, intent));
	}

	/** Counts something once. */
	public void count(String key) {
		if (fight != null) guard(() -> fight.inc(key));
	}

	/** Counts something once and logs it as an event. */
	public void note(String key, String detail) {
		if (fight != null) guard(() -> { fight.inc(key); fight.event(key, detail); });
	}

	/**
	 * A tick in which a body stopped its move, counted by the kind of move.
	 */
	public void bodyBlocked() {
		if (fight == null) return;
		guard(() -> {
		Body body = self.body();
		LivingEntityPatch<?> patch = body.patch();
		AnimationPlayer p = patch == null ? null : patch.getAnimator().getPlayerFor(null);

		// The kinds are checked in order: an unfinished DodgeAnimation is a roll, then a swing
		// under way, then a jump or being airborne, with walk as the fallback. Each stopped tick
		// therefore lands in exactly one of four counters.
		boolean roll = p != null && !p.isEmpty() && !p.isEnd() && p.getRealAnimation() != null
				&& p.getRealAnimation().get() instanceof DodgeAnimation;

		String what = roll ? "roll"
				: body.current() != null && body.swinging() ? "attack_lunge"
				: body.jump.active() || body.airborne() ? "jump" : "walk";
		fight.inc("collision.its_move_stopped_by_a_body_ticks." + what);
		});
	}

	/** It took damage. */
	public void tookHit(DamageSource source, float amount) {
		// Zero or negative damage is ignored. If the fight is marked done afterwards, the record
		// is written again with its end reason. The last flag is false in that write, so no index
		// row is added.
		if (fight != null && amount > 0) guard(() -> { fight.tookHit(source, amount); if (fight.done) fight.write(fight.endReason, false); });
	}

	/** It dealt damage. */
	public void dealtHit(LivingEntity victim, float amount) {
		if (fight != null) guard(() -> fight.dealtHit(victim, amount));
	}

	/** Its guard took a blow: blocked, parried or broken. */
	public void blocked(boolean parried, boolean broken) {
		if (fight != null) guard(() -> fight.weBlocked(parried, broken));
	}

	/** A blow of theirs did not land on it, and why. */
	public void missedUs(String why, DamageSource source) {
		if (fight != null) guard(() -> fight.missedUs(why, source));
	}

	/** A contact of its blade with the target, with the target's feet height above its own. */
	public void ourContact(Entity target, String result, double feetAbove, boolean airborne) {
		if (fight != null) guard(() -> fight.ourContact(target, result, feetAbove, airborne));
	}

	/** It died. */
	public void died(DamageSource source) {
		// The death counter and event are recorded before finish, so both appear in the final
		// files. The tick passed to finish is the invader's f_19797_.
		if (fight != null) guard(() -> { fight.inc("fight.invader_died"); fight.event("DIED", "by " + source.m_19385_()); fight.finish("the invader died", self.f_19797_); });
	}

	/** Writes the record as it stands. */
	public void save(String why) {
		if (fight != null) guard(() -> fight.write(why, false));
	}

	/** It was removed from the world. */
	public void removed(String why) {
		// A fight that is already done is skipped here. A death followed by removal therefore
		// writes the final record and its index row once.
		if (fight != null && !fight.done) guard(() -> fight.finish(why, self.f_19797_));
	}

	/** Labels the next fight with a test id and description. */
	public void label(String id, String text) {
		// Nulls become empty strings, so the Fight can call test.isEmpty() and build file names
		// without null checks.
		testId = id == null ? "" : id;
		testText = text == null ? "" : text;
	}

	/** The headline of the current fight. */
	public List<String> headline() {
		// ENGAGE is cast to int for the message, so the hint reads 24 rather than 24.0.
		if (fight == null) return List.of("No fight recorded yet (it starts when its target is within " + (int)ENGAGE + " blocks).");
		List<String> out = new ArrayList<>();
		// If building the headline throws, guard logs the exception and the caller gets an empty
		// list.
		guard(() -> out.addAll(fight.headline()));
		return out;
	}

	/** The base file name of the current fight, or nothing when no fight has begun. */
	@Nullable
	public String file() {
		return fight == null ? null : fight.base;
	}

	// ------------------------------------------------------------------------
	// The fight

	private final class Fight {

		// ---- identity of the fight

		final java.util.UUID opponentId;
		final String opponentName;
		/** The test under way, or empty. */
		final String test, testLine;
		/**
		 * Each event line's first column is the invader's f_19797_ minus startTick. Report
		 * durations use lastTick minus startTick.
		 */
		final int startTick;
		final String startedWall;
		/**
		 * base names all three files of this fight and is its key in index.tsv. It is fixed at
		 * construction, so each running save overwrites the same files.
		 */
		final String base;

		// ---- accumulation

		/** Every counter, sorted by key. */
		final TreeMap<String, Double> counts = new TreeMap<>();

		/**
		 * events holds the log text, and eventLines counts its lines against MAX_EVENTS.
		 */
		final StringBuilder events = new StringBuilder();
		int eventLines;
		/**
		 * done is set only in finish. Once it is true, later finish calls do nothing and Tally
		 * drops the fight on its next tick.
		 */
		boolean done;
		String endReason = "";

		/**
		 * lastTick is the newest tick passed to tick, so report durations stop growing while no
		 * tick arrives. savedAt is the tick of the last running save.
		 */
		int lastTick;
		int savedAt;

		// ---- who they are

		final TreeSet<String> theirWeapons = new TreeSet<>();

		/**
		 * hpStart is read once. oppHpStart can rise when the opponent comes back as a new entity
		 * with more health.
		 */
		final float hpStart;
		float oppHpStart;

		/** What we see of them. */
		final Opponent seen = new Opponent();

		/**
		 * them is the opponent entity last adopted. It is kept so its death or removal can be
		 * noticed even on ticks when it is not the target; themAlive makes that fire once per
		 * entity.
		 */
		@Nullable LivingEntity them;
		boolean themAlive = true;

		/** Intents said this tick. */
		final List<String> saidNow = new ArrayList<>();
		/**
		 * saidTick ties saidNow to one tick. lastIntent and prevIntent change only when a
		 * different intent is said, so repeating an intent leaves prevIntent alone.
		 */
		int saidTick = NEVER;
		String lastIntent = "";
		String prevIntent = "";

		/** Its yaw over the last twelve ticks, newest first. */
		final float[] yaw = new float[12];
		/**
		 * yawCount counts the slots written so far, up to 12, so turn never reads a slot that was
		 * never written.
		 */
		int yawCount;

		/**
		 * The last*At fields hold the start ticks already handled, so watchOwn opens a swing, roll
		 * or jump only when the body reports a new one. The *Was flags hold last tick's value, to
		 * find where a state begins and ends.
		 */
		int lastSwingAt = NEVER;
		int lastRollAt = NEVER;
		int lastJumpAt = NEVER;
		boolean guardWas;
		boolean chargeWas;
		@Nullable Move chargeMove;
		String chargeLabel = "";
		int chargeAt = NEVER;

		boolean staggerWas;
		int staggerAt = NEVER;

		boolean airWas;
		/**
		 * landedAt is set on the tick air turns false; stateOf reports "landing" for six ticks
		 * after it.
		 */
		int landedAt = NEVER;

		/**
		 * lastSwingEndAt is set every time a swing closes. tookHit uses it to count hits that come
		 * within 10 ticks after a swing.
		 */
		int lastSwingEndAt = NEVER;
		boolean drinkWas;
		boolean breathingWas;
		/**
		 * lastPoise is NaN until the first engaged tick, and fmtPoise prints NaN as "-".
		 */
		double lastPoise = Double.NaN;
		/**
		 * minStamina starts at 15, the same full scale staminaBucket divides by, and only goes
		 * down.
		 */
		float minStamina = 15;

		// ---- what they have been seen doing

		int theirAttackSeen = NEVER;
		/**
		 * Each their*Seen field holds the Opponent start tick already counted. Seen reports the
		 * same roll, whiff, stagger, jump or heal over many ticks, and these fields make each one
		 * count once.
		 */
		int theirRollSeen = NEVER;
		int theirRollEndSeen = NEVER;
		@Nullable Vec3 theirRollFrom;
		String theirRollClip = "-";
		/**
		 * theirChargeAt is NEVER between their charges and holds the start tick while one is under
		 * way.
		 */
		int theirChargeAt = NEVER;
		/** Its state when their charge began. */
		String theirChargeSaw = "";
		int theirWhiffSeen = NEVER;
		int theirStaggerSeen = NEVER;
		int theirJumpSeen = NEVER;
		int theirHealSeen = NEVER;

		// ---- open events, one of each at most

		@Nullable Swing swing;
		/**
		 * prevRole and prevSwingAt describe the swing before the current one, for the sequence and
		 * rhythm counters. prevRole is null until the fight's first swing.
		 */
		@Nullable String prevRole;
		int prevSwingAt = NEVER;
		/** Whether it walked since the previous swing began. */
		boolean walkedSincePrev;
		/**
		 * plantedLastTick holds the previous tick's inStayAfterRecovery. openSwing runs before
		 * this field is updated at the end of tick, so a swing is compared with the previous
		 * tick's state.
		 */
		boolean plantedLastTick;
		/**
		 * There is at most one of each open event. Opening a new one closes the old one first.
		 */
		@Nullable Threat threat;
		@Nullable Roll roll;
		@Nullable Jump jump;
		@Nullable GuardUp guardUp;
		/** Hits taken, resolved on a later tick once any stagger shows. */
		final List<Hit> pendingHits = new ArrayList<>();
		/**
		 * hitsInRow grows while hits from them come within 40 ticks of each other, and resets to 1
		 * otherwise.
		 */
		int hitsInRow;
		int lastTakenAt = NEVER, lastDealtAt = NEVER;

		Fight(int no, LivingEntity them, int now) {
			// The current test label is copied and both names and health are read once. The file
			// base uses the wall clock to the second, so two fights starting in the same second
			// differ only by entity id and fight number.
			this.opponentId = them.m_20148_();
			this.opponentName = them.m_7755_().getString();
			this.test = testId;
			this.testLine = testText;
			this.startTick = now;
			this.lastTick = now;
			this.savedAt = now;
			LocalDateTime wall = LocalDateTime.now();
			this.startedWall = wall.format(WALL);
			// Example: an invader named "Sir Knight!" becomes "Sir_Knight_". A test id "3.1"
			// becomes "test31_", because the test's punctuation is removed while the name's
			// punctuation becomes underscores.
			String name = self.m_7755_().getString().replaceAll("[^A-Za-z0-9]+", "_");
			this.base = (test.isEmpty() ? "" : "test" + test.replaceAll("[^A-Za-z0-9]+", "") + "_")
					+ wall.format(FILE_STAMP) + "_" + name + "_" + self.m_19879_() + (no > 1 ? "_" + no : "");
			this.hpStart = self.m_21223_();
			this.oppHpStart = them.m_21223_();
			this.them = them;

			// Seeded at zero so these counters are in every record.
			counts.put("jump.failure.jump_too_early", 0d);
			counts.put("jump.failure.jump_too_late", 0d);
			counts.put("jump.failure.jump_attack_too_early", 0d);
			counts.put("defence.open_window.ignored.hit", 0d);
			counts.put("defence.open_window.chose_counter.hit", 0d);

			event("START", "vs " + opponentName + " at " + fmt(self.m_20270_(them)) + " blocks; "
					+ who() + (test.isEmpty() ? "" : " | TEST " + test + ": " + testLine));
		}

		/**
		 * Every use reads m_21205_, m_21206_, the personality and the kit again, so the report,
		 * the JSON and the index row describe the invader as it is at write time.
		 */
		String who() {
			Kit kit = self.body().kit();
			return self.personality().tier + " " + self.personality().label()
					+ " | " + self.m_21205_().m_41786_().getString()
					+ (self.m_21206_().m_41619_() ? "" : " & " + self.m_21206_().m_41786_().getString())
					+ (kit == null ? "" : " (" + kit.family.label + ", " + kit.grip + ")");
		}

		// ---- the counters

		void inc(String key) { add(key, 1d); }
		/**
		 * add sums into a counter and creates it at v if it is absent. max keeps the larger of the
		 * old and new values. get returns 0 for a counter never touched, so the headline
		 * arithmetic works on fights that lack a key.
		 */
		void add(String key, double v) { counts.merge(key, v, Double::sum); }
		void max(String key, double v) { counts.merge(key, v, Math::max); }
		double get(String key) { Double v = counts.get(key); return v == null ? 0d : v; }

		void event(String type, String detail) {
			// Once MAX_EVENTS lines are stored, further events are dropped without notice while
			// the counters keep changing, so counts can exceed what the log shows.
			if (eventLines >= MAX_EVENTS) return;
			eventLines++;
			events.append(self.f_19797_ - startTick).append('\t')
					.append(type).append('\t').append(detail).append('\n');
		}

		// ---- per tick

		void tick(int now, @Nullable LivingEntity target) {
			Body body = self.body();
			DuelGoal goal = self.duelGoal();
			lastTick = now;

			// The death or removal of an opponent is reported once per entity: themAlive goes
			// false here, and only a new entity with the same UUID sets it back. m_21224_ decides
			// between the died event and the left event.
			if (them != null && themAlive && !them.m_6084_()) {
				themAlive = false;
				if (them.m_21224_()) {
					inc("fight.opponent_died");
					event("OPPONENT DIED", "");
				} else {
					Entity.RemovalReason why = them.m_146911_();
					inc("fight.opponent_left");
					event("OPPONENT LEFT", why == null ? "" : why.name());
				}
			}
			// The same opponent as a new entity, e.g. after a respawn.
			if (target != null && target.m_6084_() && target.m_20148_().equals(opponentId) && target != them) {
				them = target;
				themAlive = true;
				// oppHpStart takes the larger of the old start value and the returning entity's
				// health, so it never falls.
				this.oppHpStart = Math.max(oppHpStart, target.m_21223_());
			}
			// engaged requires the current target to be this fight's opponent. A fight whose
			// invader now targets nothing still ticks, but it counts only no-opponent time.
			boolean engaged = target != null && target.m_6084_() && target.m_20148_().equals(opponentId);

			// The history moves one slot toward the end, dropping the oldest value, and the newest
			// yaw goes into slot 0. After three ticks, yaw[0] to yaw[2] run from newest to oldest.
			System.arraycopy(yaw, 0, yaw, 1, yaw.length - 1);
			yaw[0] = self.m_146908_();
			yawCount = Math.min(yaw.length, yawCount + 1);

			// Pending hits are resolved before the engaged check, so a hit still gets its stagger
			// result after the opponent is gone.
			resolveHits(now, body);

			if (!engaged) {
				inc("time.no_opponent_ticks");
				// Without an opponent only the swing is closed. A threat, roll, jump or guard
				// raise stays open until a later engaged tick or until finish.
				closeSwing(now, body, "no opponent");
				maybeSave(now);
				return;
			}

			LivingEntity them = target;
			// seen.read runs first on each engaged tick, and everything after it reads the
			// opponent through seen, so this call must stay ahead of them.
			seen.read(self, them, now);
			inc("time.ticks");
			theirWeapons.add(them.m_21205_().m_41786_().getString());
			float stamina = body.stamina();
			minStamina = Math.min(minStamina, stamina);
			double poise = PoiseRules.currentPoise(self);
			lastPoise = poise;

			// -- phase and state
			inc("time.phase." + goal.phase().name());
			// Each engaged tick adds exactly one count to each of the phase, state, distance and
			// stamina families, so each family sums to time.ticks.
			inc("time.state." + stateOf(body, goal, now));

			double d = self.m_20270_(them);
			// Example: a distance of 3.5 adds to time.distance.3-4.
			inc("time.distance." + distanceBucket(d));
			inc("time.stamina." + staminaBucket(stamina));

			if (goal.breathing()) inc("time.breathing");
			if (goal.breathing() != breathingWas) {
				breathingWas = goal.breathing();
				inc(breathingWas ? "stamina.breathing_started" : "stamina.breathing_ended");
				event("BREATHING", (breathingWas ? "on" : "off") + " at " + fmt(stamina));
			}
			// free means the invader is neither in an action nor staggered. Feet ticks are counted
			// only then, split into standing and moving.
			boolean free = !body.inAction() && !body.staggered();
			if (body.inStayAfterRecovery()) inc("time.planted_after_recovery_ticks");
			// Any step outside a swing counts as walking between swings.
			if (body.canMove() && body.pace() != Body.Pace.STILL && (swing == null || !body.swinging()))
				walkedSincePrev = true;
			if (free) {
				inc("time.feet." + goal.feetName() + (body.pace() == Body.Pace.STILL ? ".standing" : ".moving"));
			}
			if (body.staggered()) inc("time.staggered");
			if (body.guard.up()) inc("time.guard_up");
			if (seen.guarding) inc("player.guard_ticks");
			if (seen.stamina >= 0 && seen.stamina < 0.2) inc("player.stamina_below_20pct_ticks");

			// -- facing
			float aim = aimError(self, them);
			// aim is 0 to 180 degrees off its own facing. Above 90 the opponent counts as behind
			// it, and the tick is counted again if turning is locked.
			inc("rotation.facing." + angleBucket(aim));
			LivingEntityPatch<?> patch = body.patch();
			boolean turnLocked = patch != null && patch.getEntityState().turningLocked();
			if (aim > 90) {
				inc("rotation.they_are_behind_it_ticks");
				if (turnLocked) inc("rotation.they_are_behind_it_while_locked_ticks");
			}
			// theirAim is the reverse measure: how far the invader is off the opponent's facing.
			// It uses a looser threshold of 60 degrees.
			float theirAim = aimError(them, self);
			if (theirAim > 60) inc("rotation.it_is_off_their_facing_ticks");

			// -- bodies, by the overlap of their boxes
			AABB selfBox = self.m_20191_();
			AABB themBox = them.m_20191_();
			// px, pz and py are the overlap depths of the two boxes along each axis. The
			// thresholds of 0.01 and 0.06 stop boxes that merely touch from counting as
			// overlapping.
			double px = Math.min(selfBox.f_82291_, themBox.f_82291_) - Math.max(selfBox.f_82288_, themBox.f_82288_);
			double pz = Math.min(selfBox.f_82293_, themBox.f_82293_) - Math.max(selfBox.f_82290_, themBox.f_82290_);
			double py = Math.min(selfBox.f_82292_, themBox.f_82292_) - Math.max(selfBox.f_82289_, themBox.f_82289_);
			if (px > 0.01 && pz > 0.01 && py > 0.06) inc("collision.bodies_overlapping_ticks");
			// Standing on a head needs the same horizontal overlap plus a vertical gap under 0.06
			// between the stacked boxes.
			if (px > 0.01 && pz > 0.01 && Math.abs(selfBox.f_82289_ - themBox.f_82292_) < 0.06) {
				inc("collision.it_stands_on_their_head_ticks");
			}
			if (px > 0.01 && pz > 0.01 && Math.abs(themBox.f_82289_ - selfBox.f_82292_) < 0.06) {
				inc("collision.they_stand_on_its_head_ticks");
			}

			// -- heals
			boolean drinking = goal.isDrinking(now);
			// Only the start of drinking is counted and logged; drinkWas tracks the change from
			// one tick to the next.
			if (drinking && !drinkWas) {
				inc("heal.started");
				event("DRINK", "at " + fmt(self.m_21223_()) + " hp, " + fmt(d) + " blocks away");
			}
			drinkWas = drinking;

			labelsFor(now);

			// -- the open events
			watchOwn(now, body, goal, them, stamina, poise);
			// watchOwn runs first, so the swing, roll or jump it opens is advanced by the update
			// calls on the same tick. watchTheirs opens the threat that updateThreat advances
			// right after it.
			updateSwing(now, body, them);
			updateRoll(now, body, them);
			updateJump(now, body);
			watchTheirs(now, body, goal, them);
			updateThreat(now, body, them);

			// Both values are stored last, so hooks that fire before the next tick, such as
			// tookHit, see this tick's final state.
			plantedLastTick = body.inStayAfterRecovery();
			snapshot(now, body, goal);
			maybeSave(now);
		}

		void maybeSave(int now) {
			// Example: with savedAt at 1000, running saves happen at 1600, 2200 and so on. Ticks
			// spent away from the opponent still trigger them.
			if (now - savedAt >= SAVE_EVERY) {
				savedAt = now;
				write("running", false);
			}
		}

		// ---- the label

		/** Keeps what was said this tick, the last intent, and the intents said during the open threat. */
		void said(DuelGoal.Phase phase, String intent) {
			int now = self.f_19797_;
			// The first intent of a new tick clears saidNow, so labelFor returns only intents said
			// on the tick it is asked about.
			if (saidTick != now) {
				saidTick = now;
				saidNow.clear();
			}
			if (!saidNow.contains(intent)) saidNow.add(intent);
			if (!intent.equals(lastIntent)) {
				prevIntent = lastIntent;
				lastIntent = intent;
			}
			// An intent joins the open threat's list only if it is new to the list, the list holds
			// fewer than six, and their attack has not passed its contact end by more than 0.05 s.
			// decisionOf later reads this list in order.
			if (threat != null && !threat.closed && threat.said.size() < 6
					&& !threat.said.contains(intent)
					&& threatElapsed(threat, now) <= threat.attack.contactEnd + 0.05f) {
				threat.said.add(intent);
			}
		}

		/** The last intent said this tick, or empty. */
		String labelFor(int now) {
			// When several intents are said in one tick, the latest wins. An empty answer makes
			// callers fall back to lastIntent.
			if (saidTick != now || saidNow.isEmpty()) return "";
			return saidNow.get(saidNow.size() - 1);
		}

		void labelsFor(int now) {}

		// ---- our move

		/** Opens and closes the events of its own body: swings, charges, rolls, jumps, guard and staggers. */
		void watchOwn(int now, Body body, DuelGoal goal, LivingEntity them, float stamina, double poise) {
			String label = labelFor(now);

			// A new swing is a change of currentAt().
			Move cur = body.current();
			if (cur != null && body.currentAt() != lastSwingAt) {
				lastSwingAt = body.currentAt();
				closeSwing(now, body, "next swing");
				String why = label;
				String setup = "";
				// A charged move is labelled by the intent said when its charge began, unless an
				// intent was said this tick. An airborne move records the open jump's label and
				// marks the jump with this swing's start, so updateJump can time the air attack.
				if (cur.role.charged() && chargeMove != null) {
					setup = "charge: " + chargeLabel;
					if (why.isEmpty()) why = chargeLabel;
				} else if (cur.role.airborne() && jump != null) {
					setup = "jump: " + jump.label;
					jump.counterAt = body.currentAt();
				}
				openSwing(now, body, cur, why, setup, them, stamina, poise);
				respond(now, "swing " + roleName(cur), cur.role.charged() ? "charge" : "swing");
			}

			// -- a charge
			boolean charging = body.charging();
			if (charging && !chargeWas) {
				// chargeLabel falls back to lastIntent, because the charge can begin on a tick
				// when no new intent was said.
				chargeMove = body.chargingMove();
				chargeLabel = label.isEmpty() ? lastIntent : label;
				chargeAt = now;
				inc("charge.started");
				inc("charge.why." + key(chargeLabel, null));
				respond(now, "charge", "charge");
			}
			if (!charging && chargeWas) {
				// Released only if the charged move began on this tick.
				boolean released = body.current() != null && body.currentAt() == now;
				if (!released) {
					// A charge that ends without being released is split by whether the invader is
					// staggered at that moment.
					inc(body.staggered() ? "charge.broken_by_a_hit" : "charge.dropped");
					event("CHARGE LOST", (body.staggered() ? "staggered" : "dropped")
							+ " after " + (now - chargeAt) + "t (" + chargeLabel + ")");
				} else {
					inc("charge.released");
					// Example: a charge begun at tick 200 and released at 230 adds 30 to
					// charge.held_ticks.
					add("charge.held_ticks", now - chargeAt);
				}
				chargeMove = null;
			}
			chargeWas = charging;

			// -- a roll
			if (body.lastRollAt() != lastRollAt && body.lastRollAt() != NEVER) {
				// A new roll first closes any swing and the previous roll; a lastRollAt of NEVER
				// means no roll has happened yet.
				lastRollAt = body.lastRollAt();
				closeSwing(now, body, "rolled");
				closeRoll(now);
				roll = new Roll(now, label.isEmpty() ? lastIntent : label,
						self.m_20182_(), them.m_20182_(), stamina);
				inc("roll.count");
				// The stamina spent is taken from Body.rollCost() when the roll is counted, not
				// measured from a drop in stamina.
				add("stamina.spent_on_rolls", Body.rollCost());
				respond(now, "roll", "roll");
			}

			// -- a jump
			if (body.jump.startedAt() != lastJumpAt && body.jump.active()) {
				// The same jump start is counted only once, and closeJump runs before the new Jump
				// replaces the old one.
				lastJumpAt = body.jump.startedAt();
				closeJump(now);
				jump = new Jump(body.jump.startedAt(), label.isEmpty() ? lastIntent : label,
						body.untouchable(), self.m_20182_(), self.m_146908_());
				// A defensive jump is aimed at the attack already under way.
				if (jump.defensive && seen.action == Opponent.Action.ATTACK) {
					jump.targetAt = seen.attackStartedAt;
				}
				inc("jump.count");
				if (jump.untouchable) inc("jump.untouchable");
				respond(now, jump.untouchable ? "jump (untouchable)" : "jump", "jump");
			}

			boolean air = body.airborne();
			// landedAt marks the tick airborne turns false, whatever caused the time in the air.
			if (!air && airWas) landedAt = now;
			airWas = air;

			// -- the guard
			boolean up = body.guard.up();
			// A guard raise is labelled like a roll. A label starting with "parry" is recorded as
			// a parry and any other as a guard, with the kind "guard" in both cases.
			if (up && !guardWas) {
				guardUp = new GuardUp(now, label.isEmpty() ? lastIntent : label);
				inc("guard.raised");
				inc("guard.why." + key(guardUp.label, null));
				respond(now, guardUp.label.startsWith("parry") ? "parry" : "guard", "guard");
			}
			if (!up && guardWas) closeGuard(now);
			guardWas = up;

			// -- the stagger
			boolean staggered = body.staggered();
			if (staggered && !staggerWas) {
				staggerAt = now;
				String kind = staggerKind(body.patch());
				// The cause is whatever happened to it in the last few ticks.
				boolean byHit = Opponent.since(lastTakenAt, now, 2);
				// The causes are checked in order: a hit within two ticks beats a recent guard
				// break, which beats a recent block. Opponent.since decides each window.
				String cause = byHit ? "a hit"
						: Opponent.since(guardBrokenAt, now, 3) ? "guard broken"
						: Opponent.since(ourBlockedAt, now, 3) ? "parried or blocked by them"
						: "other";
				inc("staggered.count");
				inc("staggered.kind." + kind);
				inc("staggered.cause." + cause.replace(' ', '_'));
				event("STAGGERED", kind + " by " + cause);
				closeSwing(now, body, "staggered");
			}
			// The stagger's length is added when it ends, so a stagger still running when the
			// fight finishes adds nothing.
			if (!staggered && staggerWas && staggerAt != NEVER) {
				add("staggered.ticks_total", now - staggerAt);
			}
			staggerWas = staggered;
		}

		/**
		 * ourBlockedAt is set by ourContact when one of its own blows is blocked, and
		 * guardBrokenAt by weBlocked. Both feed the stagger cause in watchOwn.
		 */
		int ourBlockedAt = NEVER, guardBrokenAt = NEVER;

		// ---- its state at the end of the last tick, for hits that arrive before the next one

		int snapTick = NEVER;
		/**
		 * snapTick stays NEVER until the first engaged tick; until then tookHit reads live values
		 * instead of the snapshot.
		 */
		String snapState = "", snapPhase = "", snapFeet = "", snapPlan = "";
		float snapStamina;
		boolean snapBreathing;
		@Nullable Move snapMove;
		float snapElapsed;
		boolean snapWindow, snapCharging;

		void snapshot(int now, Body body, DuelGoal goal) {
			snapTick = now;
			snapState = stateOf(body, goal, now);
			snapPhase = goal.phase().name();
			snapFeet = goal.feetName();
			snapPlan = goal.planName(now);
			snapStamina = body.stamina();
			snapBreathing = goal.breathing();
			snapWindow = body.inSwingWindow();
			snapCharging = body.charging();
			Move cur = body.current();
			// A playing swing stores its move and elapsed seconds. A charge stores the charging
			// move with elapsed 0, which tookHit treats as its own attack without checking the
			// contact window.
			if (cur != null && body.swinging()) {
				snapMove = cur;
				snapElapsed = body.elapsed();
			} else if (snapCharging) {
				snapMove = body.chargingMove();
				snapElapsed = 0;
			} else {
				snapMove = null;
				snapElapsed = 0;
			}
		}

		/**
		 * Notes its answer to the open threat: any attempt marks it, and the first one before
		 * their contact ends becomes the response.
		 */
		void respond(int now, String what, String kind) {
			Threat t = threat;
			// Nothing is recorded once the threat is hit or closed, so an answer that comes after
			// the blow is not credited.
			if (t == null || t.closed || t.hit) return;
			// The attempt flags are set on every call, before the first-answer check. Later
			// attempts therefore still reach DefenceOpportunity.response even after the response
			// is fixed.
			t.avoidanceAttempt |= kind.equals("roll") || kind.equals("jump")
					|| kind.equals("guard") || kind.equals("walk");
			t.counterAttempt |= kind.equals("swing") || kind.equals("charge");
			if (!t.response.equals("none")) return;
			float elapsed = threatElapsed(t, now);
			// Example: with contactStart at 0.5 s and elapsed at 0.3 s, responseLead is 0.2 s and
			// falls in "0.2-0.35s_before". An answer given after the contact began has a negative
			// lead.
			if (elapsed > t.attack.contactEnd + 0.05f) return;
			t.response = what;
			t.responseKind = kind;
			t.responseAt = now;
			t.responseLead = t.attack.contactStart - elapsed;
		}

		// ---- its swing

		void openSwing(int now, Body body, Move m, String why, String setup,
					   LivingEntity them, float stamina, double poise) {
			Swing s = new Swing();
			s.move = m;
			s.at = body.currentAt();
			s.why = why;
			s.setup = setup;
			s.before = prevIntent;
			// The *0 fields freeze the state at the swing's start, so closeSwing can compare it
			// with what happened in the contact window.
			s.dist0 = self.m_20270_(them);
			s.aim0 = aimError(self, them);
			s.theirs0 = seen.action.name() + (seen.guarding ? "+guard" : "")
					+ (seen.airborne ? "+air" : "");
			s.stamina0 = stamina;
			// snap1 and snap3 are the turn over the last one and three ticks, capped by the yaw
			// history that exists.
			s.snap1 = turn(1);
			s.snap3 = turn(3);
			s.theyRolling0 = seen.action == Opponent.Action.ROLL;

			swing = s;

			inc("swing.thrown");
			inc("swing.role." + roleName(m) + ".thrown");
			inc("swing.move." + m.name() + ".thrown");
			inc("swing.why." + key(why, m.name()) + ".thrown");
			// Light moves are counted by their place in the chain, with index 0 as auto1.
			if (m.role == Move.Role.LIGHT) inc("swing.light_chain.auto" + (m.index + 1));
			inc("swing.turn_before." + angleBucket(s.snap3));

			String role = roleName(m);
			if (prevRole != null) {
				inc("sequence." + prevRole + "_then_" + role);
				inc(walkedSincePrev ? "rhythm.swing_after_walking" : "rhythm.swing_without_walking_between");
				// The buckets use 20 ticks per second, matching the 0.05 s per tick used
				// elsewhere. Example: a gap of 15 ticks goes to "0.5-1s" and 45 ticks to
				// "1.5-2.5s".
				int gap = s.at - prevSwingAt;
				inc("rhythm.from_last_swing_start." + (gap <= 10 ? "0-0.5s" : gap <= 20 ? "0.5-1s"
						: gap <= 30 ? "1-1.5s" : gap <= 50 ? "1.5-2.5s" : "2.5s+"));
			}
			if (plantedLastTick) inc("rhythm.swing_from_the_planted_moment");
			prevRole = role;
			prevSwingAt = s.at;
			walkedSincePrev = false;
		}

		void updateSwing(int now, Body body, LivingEntity them) {
			Swing s = swing;
			if (s == null) return;
			// t is the seconds since the swing began, at 0.05 s per tick. The contact window is
			// widened by 0.05 s on each side.
			float t = (now - s.at) * 0.05f;
			AttackProfile p = s.move.profile;
			// playing requires the same move with the same start tick still swinging, so a new
			// swing of the same move does not count as this one.
			boolean playing = body.current() == s.move && body.currentAt() == s.at && body.swinging();

			if (t >= p.contactStart - 0.05f && t <= p.contactEnd + 0.05f) {
				s.sawWindow = true;
				double d = horizontal(self, them);
				float aim = aimError(self, them);
				// aimAtContact is read only on the first tick inside the window. turnIntoContact
				// looks back round(contactStart * 20) ticks, at least 1 and at most the history
				// held; a contactStart of 0.35 s looks back 7 ticks.
				if (Float.isNaN(s.aimAtContact)) {
					s.aimAtContact = aim;
					// How far it turned from the swing's start to its contact.
					s.turnIntoContact = turn(Math.min(yawCount - 1, Math.max(1, Math.round(p.contactStart * 20))));
				}
				// minDist and aimAtMin track the closest horizontal approach inside the window.
				if (d < s.minDist) { s.minDist = d; s.aimAtMin = aim; }
				s.theyRolled |= seen.action == Opponent.Action.ROLL;
				s.theyAirborne |= seen.airborne;
				s.theyGuarded |= seen.guarding;
				s.theyStaggered |= seen.action == Opponent.Action.STAGGER;
			}
			// A swing closes 0.15 s after its contact end, or as soon as the move stops once past
			// that end. One that stops before reaching its window closes as staggered or cut, but
			// never on its first tick.
			if (t > p.contactEnd + 0.15f || (!playing && t > p.contactEnd)) {
				closeSwing(now, body, "done");
			} else if (!playing && !s.sawWindow && now > s.at) {
				// The move stopped before its contact window.
				closeSwing(now, body, body.staggered() ? "staggered" : "cut");
			}
		}

		void closeSwing(int now, Body body, String how) {
			Swing s = swing;
			if (s == null) return;
			swing = null;
			// lastSwingEndAt is set on every close, whatever the outcome.
			lastSwingEndAt = now;
			AttackProfile p = s.move.profile;

			// The 0.3 and 0.25 allowances widen the reach. Example: with reach 2.0, a closest
			// distance of 2.5 still counts, since 2.2 is at most 2.25.
			boolean inReach = s.minDist - 0.3 <= p.reach + 0.25;
			// The arc widens by the angle their body radius takes up at the closest distance.
			float arc = arcOf(p.sweep) + (float) Math.toDegrees(Math.atan2(0.3, Math.max(0.5, s.minDist)));
			// Example: a THRUST has a half-arc of 20 degrees. At minDist 1.0 the body adds about
			// 16.7 degrees, for about 36.7 in all. Below 0.5 the distance is held at 0.5, which
			// adds about 31 degrees.
			boolean onAim = s.aimAtMin <= arc;

			// The first matching case wins, so a swing that landed is "landed" even if it was also
			// blocked. A staggered close counts as interrupted when the hit taken, or the close
			// itself if no hit was taken, came no later than the contact end.
			String outcome;
			if (s.landed) outcome = "landed";
			else if (s.brokeGuard) outcome = "broke_their_guard";
			else if (s.parried) outcome = "parried_by_them";
			else if (s.blocked) outcome = "blocked_by_them";
			else if (how.equals("staggered")
					&& (((s.weHit ? s.weHitAt : now) - s.at) * 0.05f) <= p.contactEnd) outcome = "interrupted";
			else if (!s.sawWindow) {
				outcome = how.equals("staggered") ? "interrupted" : "cancelled_before_its_hit";
			} else if (s.iframed || (s.theyRolled && inReach)) outcome = "dodged_by_roll";
			else if (s.theyAirborne && inReach && p.heightAtReach < 1.2f) outcome = "jumped_over";
			else if (!inReach) outcome = "out_of_reach";
			else if (!onAim) outcome = "off_aim";
			else if (s.theyGuarded) outcome = "guarded_no_hit";
			else outcome = "missed_in_reach";

			String role = roleName(s.move);
			inc("swing.outcome." + outcome);
			inc("swing.role." + role + "." + outcome);
			inc("swing.move." + s.move.name() + "." + outcome);
			inc("swing.why." + key(s.why, s.move.name()) + "." + outcome);
			if (!s.setup.isEmpty()) inc("swing.setup." + key(s.setup, s.move.name()) + "." + outcome);

			// The aim at contact is bucketed separately for landed and unlanded swings, and only
			// for swings that reached their window.
			if (!Float.isNaN(s.aimAtContact)) {
				inc("swing.aim_at_contact." + angleBucket(s.aimAtContact) + "."
						+ (s.landed ? "landed" : "not_landed"));
			}
			if (s.landed) {
				inc("swing.landed_after_turn." + angleBucket(Math.max(s.snap3, s.turnIntoContact)));
				if (Math.max(s.snap3, s.turnIntoContact) > 60) inc("swing.landed_after_big_turn." + role);
				// A landed swing catches a roll if they were rolling when it began, or if their
				// roll ended within 12 ticks of the landing as judged by Opponent.since.
				if (s.theyRolling0 || Opponent.since(seen.rollEndedAt, s.landedAt, 12)) {
					inc("player.rolls_caught");
				}
				if (s.theirStagger.length() > 0) inc("swing.landed_stagger." + s.theirStagger);
			}

			event("SWING", String.format(Locale.ROOT,
					"%s %s -> %s | why=%s%s | dist %.2f->min %.2f reach %.2f | aim start %.0f contact %s min %.0f (arc %.0f)"
							+ " | turn before %.0f (last tick %.0f) into contact %.0f | they %s%s%s%s | stamina %.1f | dealt %.1f %s",
					role, s.move.name(), outcome, s.why,
					s.setup.isEmpty() ? "" : " setup=" + s.setup,
					s.dist0, s.minDist, p.reach, s.aim0,
					Float.isNaN(s.aimAtContact) ? "-" : String.format(Locale.ROOT, "%.0f", s.aimAtContact),
					s.aimAtMin, arc, s.snap3, s.snap1, s.turnIntoContact,
					s.theirs0, s.theyRolled ? " rolled" : "", s.theyAirborne ? " air" : "",
					s.theyGuarded ? " guard" : "", s.stamina0, s.dealt, s.theirStagger));
		}

		/** How far its facing turned in the last {@code ticks} ticks, in 0..180. */
		float turn(int ticks) {
			// Example: with yawCount 2, turn(3) reads yaw[1]; with yawCount 1 it returns 0.
			int i = Math.min(ticks, yawCount - 1);
			if (i <= 0) return 0;
			return Math.abs(Mth.m_14177_(yaw[0] - yaw[i]));
		}

		// ---- its roll

		void updateRoll(int now, Body body, LivingEntity them) {
			Roll r = roll;
			if (r == null) return;
			// The direction against the line to them, once it has moved.
			if (Float.isNaN(r.direction) && now - r.at >= 8) {
				// The direction is measured once, on the first tick at least 8 ticks after the
				// roll began on which the displacement passes the 0.04 threshold. r.them is where
				// they stood when the roll started, not where they are now.
				Vec3 moved = self.m_20182_().m_82546_(r.from);
				Vec3 toThem = r.them.m_82546_(r.from);
				if (moved.m_165925_() > 0.04 && toThem.m_165925_() > 1.0E-4) {
					// The angle is the difference of the two headings, passed through Mth.m_14177_
					// and made absolute. 0 means straight at where they stood.
					double angle = Math.atan2(moved.f_82481_, moved.f_82479_)
							- Math.atan2(toThem.f_82481_, toThem.f_82479_);
					r.direction = Math.abs(Mth.m_14177_((float) Math.toDegrees(angle)));
				}
			}
			if (Double.isNaN(r.distance) && now - r.at >= 15) {
				// The distance is fixed at 15 ticks; a roll closed earlier measures it at the
				// close instead.
				r.distance = self.m_20182_().m_82546_(r.from).m_165924_();
			}
			// A roll stays open for 32 ticks, so hits up to then can be attributed to it.
			if (now - r.at >= 32) closeRoll(now);
		}

		void closeRoll(int now) {
			Roll r = roll;
			if (r == null) return;
			roll = null;

			double moved = Double.isNaN(r.distance) ? self.m_20182_().m_82546_(r.from).m_165924_() : r.distance;
			// Example: 30 degrees is "toward", 95 is "side" and 160 is "away". A roll with no
			// measured direction is "unknown".
			String dir = Float.isNaN(r.direction) ? "unknown"
					: r.direction < 45 ? "toward"
					: r.direction < 80 ? "flank"
					: r.direction < 110 ? "side"
					: r.direction < 150 ? "diagonal_away" : "away";
			// A hit less than 16 ticks after the roll began counts as during the roll, and a later
			// one as caught after it. Only the first hit is kept in hitAt.
			String outcome = r.hitAt == NEVER ? "safe"
					: r.hitAt - r.at < 16 ? "hit_during_roll" : "caught_after_roll";

			inc("roll.outcome." + outcome);
			inc("roll.direction." + dir + "." + outcome);
			inc("roll.why." + key(r.label, null) + "." + outcome);
			add("roll.distance_total", moved);

			event("ROLL", String.format(Locale.ROOT,
					"%s -> %s | why=%s | %.2f blocks, %s (%.0f deg off the line to them) | stamina %.1f",
					dir, outcome, r.label, moved, dir, Float.isNaN(r.direction) ? -1f : r.direction, r.stamina));
		}

		// ---- its jump

		void updateJump(int now, Body body) {
			Jump j = jump;
			if (j == null) return;

			// Movement relative to its facing at take-off.
			Vec3 moved = self.m_20182_().m_82546_(j.from);
			// forward and right project the displacement onto two axes built from the take-off
			// yaw, in radians. They follow the latest position, while maxRight and maxHeight keep
			// the extremes.
			j.forward = -Math.sin(j.yaw) * moved.f_82479_ + Math.cos(j.yaw) * moved.f_82481_;
			j.right = -Math.cos(j.yaw) * moved.f_82479_ - Math.sin(j.yaw) * moved.f_82481_;
			j.height = moved.f_82480_;
			j.verticalSpeed = self.m_20184_().f_82480_;
			j.maxRight = Math.max(j.maxRight, j.right);
			if (j.height > j.maxHeight) {
				j.maxHeight = j.height;
				j.apexAt = now;
			}
			// A jump over a charge takes as its target the attack the charge is released into.
			if (j.defensive && j.targetAt == NEVER && j.label.startsWith("jumping your charged")
					&& seen.action == Opponent.Action.ATTACK && seen.attackStartedAt >= j.at) {
				j.targetAt = seen.attackStartedAt;
			}
			// Once the target attack is known, contactAt is estimated again on each tick until its
			// contact begins. Example: at now 200, with contactStart 0.6 s and elapsed 0.35 s,
			// contactAt is 205.
			if (j.targetAt != NEVER && seen.attackStartedAt == j.targetAt && seen.attack != null) {
				j.targetName = seen.attack.name;
				if (!j.contactSeen) {
					// Expected contact tick from the attack's own elapsed clock.
					j.contactAt = now + (seen.attack.contactStart - seen.elapsed) * 20.0;
					j.contactSeen = seen.elapsed >= seen.attack.contactStart;
				}
			}

			// The tick its air attack's contact ended.
			Move counter = body.current();
			// counterEndAt is dated back to when the air attack's contact ended, and it is set
			// only once. Example: elapsed 0.5 s past a contact end of 0.4 s at tick 300 gives 298.
			if (counter != null && counter.role.airborne() && body.currentAt() == j.counterAt
					&& body.elapsed() >= counter.profile.contactEnd && !Double.isFinite(j.counterEndAt)) {
				j.counterEndAt = now - (body.elapsed() - counter.profile.contactEnd) * 20.0;
			}

			// A landing counts only after 4 ticks, so the take-off ticks before the body leaves
			// the ground are not read as a landing.
			if (!body.airborne() && !body.jump.active() && now - j.at > 4 && j.landedAt == NEVER) {
				j.landedAt = now;
			}
			// A jump closes 10 ticks after landing, or 60 ticks after take-off if no landing was
			// seen. This leaves room to catch a hit on landing.
			if (j.landedAt != NEVER && now - j.landedAt > 10) closeJump(now);
			else if (now - j.at > 60) closeJump(now);
		}

		void closeJump(int now) {
			Jump j = jump;
			if (j == null) return;
			jump = null;

			// A hit on or after the landing tick is "caught_landing", and an earlier one is
			// "hit_in_the_air". A jump with no hit is "clean".
			String outcome = j.hitAt == NEVER ? "clean"
					: j.landedAt != NEVER && j.hitAt >= j.landedAt ? "caught_landing" : "hit_in_the_air";
			inc("jump.outcome." + outcome);
			inc("jump.why." + key(j.label, null) + "." + outcome);
			if (j.untouchable) inc("jump.untouchable." + outcome);

			event("JUMP", "why=" + j.label + " -> " + outcome + (j.untouchable ? " (untouchable, saved " + j.saves + ")" : "")
					+ (j.landedAt == NEVER ? "" : " airborne " + (j.landedAt - j.at) + "t")
					+ String.format(Locale.ROOT, " | forward %.2f right %.2f max-right %.2f max-height %.2f | hit-by=%s diagnosis=%s",
					j.forward, j.right, j.maxRight, j.maxHeight, j.hitBy, j.diagnosis));
		}

		/**
		 * Classifies the first hit taken during a jump by its timing against the apex and the
		 * attack's contact. A defensive jump with no known target gets "unknown_timing".
		 */
		void diagnoseJumpHit(int now, Jump j, Hit hit) {
			// Example: if apexSeconds() gave 0.4, a take-off at 100 would put the apex at 108.
			// With contact expected at 110, the offset is 108 minus 111, or -3 ticks. An unknown
			// contactAt makes the offset NaN.
			double apex = j.at + InvaderJump.apexSeconds() * 20.0;
			double offset = apex - (j.contactAt + 1.0);
			boolean same = j.targetAt != NEVER && j.targetAt == seen.attackStartedAt;
			// earlyCounter holds when its own air attack's contact ended more than a tick before
			// theirs was due.
			boolean earlyCounter = Double.isFinite(j.counterEndAt)
					&& Double.isFinite(j.contactAt) && j.counterEndAt < j.contactAt - 1.0;
			j.hitBy = hit.theirs;
			j.diagnosis = j.defensive && j.targetAt == NEVER ? "unknown_timing"
					: JumpDiagnostics.failure(
							j.defensive, same, offset, now < apex, earlyCounter);
			// Only the threat hit on this very tick takes the jump's diagnosis.
			if (threat != null && threat.hitAt == now) threat.jumpDiagnosis = j.diagnosis;
			inc("jump.failure." + j.diagnosis);
			inc("jump.hit_by." + hit.theirs + "." + j.diagnosis);
			event("JUMP HIT", String.format(Locale.ROOT,
					"diagnosis=%s (timing evidence) | target=%s hit-by=%s same-attack=%s | jump-age=%dt apex-offset=%.2ft"
							+ " | counter-age=%dt counter-ended-before-contact=%s"
							+ " | height=%.2f dy=%.3f forward=%.2f right=%.2f | state=%s",
					j.diagnosis, j.targetName, hit.theirs, same, now - j.at, offset,
					j.counterAt == NEVER ? -1 : now - j.counterAt, earlyCounter,
					j.height, j.verticalSpeed, j.forward, j.right, hit.state));
		}

		void closeGuard(int now) {
			GuardUp g = guardUp;
			if (g == null) return;
			guardUp = null;
			// The outcomes are checked in order: broken, then any parry, then any block, then hits
			// that came through. A guard that met nothing is "nothing_came".
			String outcome = g.broken ? "broken" : g.parries > 0 ? "parried"
					: g.blocks > 0 ? "blocked" : g.hitThrough > 0 ? "hit_through" : "nothing_came";
			inc("guard.outcome." + outcome);
			inc("guard.why." + key(g.label, null) + "." + outcome);
			add("guard.held_ticks", now - g.at);
			event("GUARD", "why=" + g.label + " -> " + outcome + " (" + (now - g.at) + "t, blocks "
					+ g.blocks + ", parries " + g.parries + ")");
		}

		// ---- their move

		void watchTheirs(int now, Body body, DuelGoal goal, LivingEntity them) {
			// Each new attack of theirs opens a threat.
			Opponent o = seen;
			if (o.attackStartedAt != theirAttackSeen
					&& o.attackStartedAt != NEVER && o.attack != null) {
				// The old threat is closed first, so one attack's record never takes in the next
				// attack's events.
				theirAttackSeen = o.attackStartedAt;
				closeThreat(now, body, "their next attack");
				openThreat(now, body, goal, them, o.attack);
			}

			if (o.rollStartedAt != theirRollSeen && o.rollStartedAt != NEVER) {
				theirRollSeen = o.rollStartedAt;
				theirRollFrom = them.m_20182_();
				theirRollClip = clipName(o.patch);
				inc("player.rolls");
				// A roll of theirs counts as being into its swing while that swing has not yet
				// passed its contact end.
				boolean ours = swing != null && (now - swing.at) * 0.05f < swing.move.profile.contactEnd;
				inc(ours ? "player.rolls_into_its_swing" : "player.rolls_free");
			}
			// Their roll is measured once, 15 ticks in, if they are still rolling. A roll that
			// ends sooner is dropped, so rolls_measured counts only rolls that lasted.
			if (theirRollFrom != null && o.rollStartedAt == theirRollSeen
					&& o.action == Opponent.Action.ROLL && now - o.rollStartedAt >= 15) {
				double d = them.m_20182_().m_82546_(theirRollFrom).m_165924_();
				add("player.roll_distance_total", d);
				inc("player.rolls_measured");
				inc("player.roll_clip." + theirRollClip);
				event("THEIR ROLL", String.format(Locale.ROOT, "%.2f blocks (%s)", d, theirRollClip));
				theirRollFrom = null;
			} else if (theirRollFrom != null && o.action != Opponent.Action.ROLL && now - o.rollStartedAt > 2) {
				theirRollFrom = null;   // the roll ended before it could be measured
			}

			if (o.whiffAt != theirWhiffSeen && o.whiffAt != NEVER) {
				theirWhiffSeen = o.whiffAt;
				inc("player.whiffs");
			}
			if (o.staggerStartedAt != theirStaggerSeen && o.staggerStartedAt != NEVER) {
				theirStaggerSeen = o.staggerStartedAt;
				String kind = staggerKind(o.patch);
				inc("player.staggered." + kind);
				// A stagger of theirs is credited to its swing only after that swing has landed.
				if (swing != null && swing.landed) swing.theirStagger = kind;
			}

			boolean charging = o.action == Opponent.Action.CHARGE;
			// theirChargeAt also serves as the flag for a charge under way. The end is logged with
			// what their action turned into, so a charge released into an attack names that
			// attack.
			if (charging && theirChargeAt == NEVER) {
				theirChargeAt = now;
				theirChargeSaw = stateOf(body, goal, now);
				inc("player.charges");
				inc("player.charge_began_while." + theirChargeSaw);
			} else if (!charging && theirChargeAt != NEVER) {
				add("player.charge_ticks", now - theirChargeAt);
				event("THEIR CHARGE", String.format(Locale.ROOT,
						"%d ticks, released into %s | it was %s as it began, dist %.2f",
						now - theirChargeAt,
						o.action == Opponent.Action.ATTACK && o.attack != null ? o.attack.name
								: o.action.name().toLowerCase(Locale.ROOT),
						theirChargeSaw, o.distance));
				theirChargeAt = NEVER;
			}

			if (o.jumpedAt != theirJumpSeen && o.jumpedAt != NEVER) {
				theirJumpSeen = o.jumpedAt;
				inc("player.jumps");
			}
			if (o.healStartedAt != theirHealSeen && o.healStartedAt != NEVER) {
				theirHealSeen = o.healStartedAt;
				inc("player.heals_or_item_uses");
			}
		}

		void openThreat(int now, Body body, DuelGoal goal, LivingEntity them, AttackProfile a) {
			Threat t = new Threat();
			t.attack = a;
			t.at = now;
			t.dist0 = self.m_20270_(them);
			t.state0 = stateOf(body, goal, now);
			t.feet0 = goal.feetName();
			t.sneak = goal.sneakAttack(a);
			// Thrust and vertical sweeps count as line attacks, which closeThreat buckets by feet
			// and by their aim at contact.
			t.linear = a.sweep == AttackProfile.Sweep.THRUST || a.sweep == AttackProfile.Sweep.VERTICAL;
			t.jumpable = a.jumpable();
			t.easyJump = a.easyJump();
			t.reaction = self.personality().tier.reactionTicks();
			// Reach uses the same allowance as swings: the invader is in reach at the start if its
			// distance minus 0.3 is within the reach plus 0.25.
			t.inTheirReach0 = t.dist0 - 0.3 <= a.reach + 0.25;
			threat = t;

			inc("player.attacks");
			inc("player.attack." + a.name);

			// An answer already under way when the attack began counts as the response, with no lead time.
			if (body.guard.up()) {
				respond(now, guardUp != null && guardUp.label.startsWith("parry") ? "parry" : "guard", "guard");
				// A NaN lead keeps answers already under way out of the answer_timing buckets in
				// closeThreat.
				t.responseLead = Float.NaN;
				inc("defence.answer_already_under_way.guard");
			} else if (t.state0.startsWith("roll_")) {
				respond(now, "roll", "roll");
				// The response time is moved back to the roll's start, so hit-during-roll timing
				// uses when it really rolled.
				t.responseAt = body.lastRollAt();
				t.responseLead = Float.NaN;
				inc("defence.answer_already_under_way.roll");
			} else if (body.jump.active() || (jump != null && body.airborne())) {
				respond(now, jump != null && jump.untouchable ? "jump (untouchable)" : "jump", "jump");
				if (jump != null) t.responseAt = jump.at;
				t.responseLead = Float.NaN;
				inc("defence.answer_already_under_way.jump");
			}
		}

		/**
		 * Seconds into their attack: their own clock while it plays, otherwise carried on from
		 * the last reading, or counted from the start.
		 */
		float threatElapsed(Threat t, int now) {
			Opponent o = seen;
			if (o.action == Opponent.Action.ATTACK && o.attackStartedAt == t.at && o.attack != null) {
				// Each live reading is stored so later ticks can extrapolate from it. Example: a
				// last reading of 0.4 s at tick 100, asked at tick 103, gives 0.55 s.
				t.lastElapsed = o.elapsed;
				t.lastElapsedTick = now;
				return o.elapsed;
			}
			if (t.lastElapsedTick != NEVER) {
				return t.lastElapsed + (now - t.lastElapsedTick) * 0.05f;
			}
			// With no reading yet, elapsed is counted from the tick the threat opened.
			return (now - t.at) * 0.05f;
		}

		void updateThreat(int now, Body body, LivingEntity them) {
			Threat t = threat;
			if (t == null) return;
			float e = threatElapsed(t, now);

			// Tracks the window in which it was free and able to roll while the attack threatened it.
			if (!t.hit) {
				// avoidanceAttempt becomes true on any tick before the hit on which a defence plan
				// is held or the invader is rolling, jumping or guarding.
				t.avoidanceAttempt |= self.duelGoal().hasDefencePlan()
						|| body.inRoll() || body.jump.active() || body.guard.up();
				boolean ready = self.grounded() && !self.m_20069_() && !self.m_20077_()
						&& !self.m_6147_() && !self.m_20159_() && body.skillOpen()
						&& body.canAffordRoll();
				boolean free = !body.inAction() && !body.staggered()
						&& !body.charging() && !body.jump.active();
				boolean threatens = horizontal(self, them) <= t.attack.reach + 0.3
						&& aimError(them, self) <= 35f;
				// DefenceOpportunity.open gets the seconds to contact start and end, the ticks
				// since the threat opened and the reaction ticks, along with ready, free and
				// threatens. It decides whether this tick counts as open.
				boolean open = DefenceOpportunity.open(
						t.attack.contactStart - e, t.attack.contactEnd - e, now - t.at,
						t.reaction, ready, free, threatens);
				// openWindowRun counts consecutive open ticks and resets on a closed one, while
				// openWindowBest keeps the longest run. Example: open, open, closed, open gives a
				// best of 2.
				t.openWindowRun = open ? t.openWindowRun + 1 : 0;
				t.openWindowBest = Math.max(t.openWindowBest, t.openWindowRun);
				if (open) {
					if (t.openWindowFirst == NEVER) t.openWindowFirst = now;
					t.openWindowLast = now;
					t.openWindowStamina = Math.min(t.openWindowStamina, body.stamina());
				}
			}

			// Their attack stopped before its contact.
			boolean live = seen.action == Opponent.Action.ATTACK && seen.attackStartedAt == t.at;
			// A threat is cut when their attack stops before its contact was seen and before
			// contact end plus 0.05 s. The cause is one of: their stagger within 2 ticks of its
			// own hit, a stagger of theirs otherwise, a roll, or a plain cancel.
			if (!t.sawContact && !live && e <= t.attack.contactEnd + 0.05f) {
				t.cutAt = now;
				t.cutBy = seen.action == Opponent.Action.STAGGER
						? (Opponent.since(lastDealtAt, now, 2) ? "our_hit" : "their_stagger")
						: seen.action == Opponent.Action.ROLL ? "their_roll" : "cancelled";
				closeThreat(now, body, "cut short");
				return;
			}

			if (e >= t.attack.contactStart - 0.05f && e <= t.attack.contactEnd + 0.05f) {
				double d = horizontal(self, them);
				// The contact values are taken only on the first tick in the window, while minDist
				// keeps shrinking through it.
				if (!t.sawContact) {
					t.sawContact = true;
					t.distAtContact = d;
					t.theirAimAtContact = aimError(them, self);
					t.stateAtContact = stateOf(body, self.duelGoal(), now);
					// In their reach at the start, out of it at contact, with no other answer.
					if (t.response.equals("none") && d - 0.3 > t.attack.reach + 0.25 && t.inTheirReach0) {
						t.response = "walked out";
						t.responseKind = "walk";
						t.responseAt = now;
						t.responseLead = 0f;
					}
				}
				t.minDist = Double.isNaN(t.minDist) ? d : Math.min(t.minDist, d);
			}

			boolean ended = seen.attackEndedAt != NEVER && seen.attackEndedAt >= t.at
					&& seen.action != Opponent.Action.ATTACK;
			// Given operator precedence, this closes the threat when their attack has ended and
			// elapsed is past contact end, or when elapsed passes the total time plus 0.5 s, or 4
			// s in any case. Each threat therefore closes by 4 s of elapsed time on an engaged
			// tick.
			if (ended && e > t.attack.contactEnd || e > t.attack.totalTime + 0.5f || e > 4.0f) {
				closeThreat(now, body, "ended");
			}
		}

		void closeThreat(int now, Body body, String why) {
			Threat t = threat;
			// The closed flag and the nulling of threat make this run once, even when both
			// updateThreat and finish call it.
			if (t == null || t.closed) return;
			t.closed = true;
			threat = null;

			// inReach uses the closest distance seen in the contact window. A threat that never
			// reached contact has a NaN distance and counts as out of reach.
			boolean inReach = !Double.isNaN(t.minDist)
					&& t.minDist - 0.3 <= t.attack.reach + 0.25;
			String decision = decisionOf(t.said, t.attack.name);

			String outcome, cause = "";
			// A threat that hit gets the outcome "hit" plus a cause. Any other threat takes the
			// first that applies of: parried, broken, blocked, untouchable, rolled through, cut,
			// never reached contact, out of reach, off their aim (over 60 degrees), and finally
			// avoided.
			if (t.hit) {
				outcome = "hit";
				// For a hit, the answer that counts is the one standing when the blow landed;
				// respond records nothing after the hit.
				String resp = t.responseAtHit;
				// With no answer, the cause is the first rule that matches. The said decision
				// comes first, then its state at the hit, then a hit faster than its reaction
				// ticks, then the remaining decisions.
				if (resp.equals("none")) {
					if (decision.equals("missed the read")) cause = "misread (tier mistake)";
					else if (decision.equals("no answer")) cause = "no answer (no stamina to roll)";
					else if (t.hitState.startsWith("own_recovery")) {
						cause = "caught in its own recovery";
					}
					else if (t.hitState.startsWith("own_")
							|| t.hitState.startsWith("charging")) {
						cause = "committed in its own attack";
					}
					else if (t.hitState.equals("staggered")) {
						cause = "still staggered";
					}
					else if (t.hitState.startsWith("roll") || t.hitState.equals("after_roll")) {
						cause = "in or just out of its own roll";
					}
					else if (t.hitAt - t.at < t.reaction) {
						cause = "too fast for its reaction (" + t.reaction + "t)";
					}
					else if(decision.equals("out of reach")) {
						cause = "judged it out of reach";
					}
					else if(decision.equals("-")) {
						cause = "no reaction";
					}
					else cause = "decided: " + decision;
				} else if (t.responseKind.equals("roll")) {
					// Example: a roll at 100 hit at 110 gives "hit during the roll", while a hit
					// at 120 gives "roll caught".
					cause = t.hitAt - t.responseAt < 16 ? "hit during the roll" : "roll caught";
				} else if (t.responseKind.equals("jump")) {
					cause = t.jumpDiagnosis.isEmpty()
							? "jump hit (timing unrecorded)" : "jump: " + t.jumpDiagnosis;
				} else if (t.responseKind.equals("guard")) {
					cause = t.hitFrom.equals("back") ? "guard flanked" : "guard failed";
				} else if (t.responseKind.equals("swing") || t.responseKind.equals("charge")) {
					cause = t.ourLandedFirst ? "traded (ours landed first)"
							: t.ourLanded ? "traded" : "lost the exchange";
				} else if (t.responseKind.equals("walk")) {
					cause = "walked out, still caught";
				} else cause = resp;
			} else if (t.parried) outcome = "parried";
			else if (t.broken) outcome = "guard_broken";
			else if (t.blocked) outcome = "blocked";
			else if (t.untouchable) outcome = "untouchable_jump";
			else if (t.iframed) outcome = "rolled_through";
			else if (t.cutAt != NEVER) {
				outcome = "cut_before_its_hit";
				inc("defence.cut_by." + t.cutBy);
			}
			else if (!t.sawContact) outcome = "never_reached_its_hit";
			else if (!inReach) outcome = "out_of_reach";
			else if (t.theirAimAtContact > 60) outcome = "off_their_aim";
			else outcome = "avoided";

			String resp = t.hit ? t.responseAtHit : t.response;
			// DefenceOpportunity.response classifies the longest open run together with the
			// attempt flags. A "no_clear_window" result leaves the window counters untouched.
			String windowResponse = DefenceOpportunity.response(
					t.openWindowBest, t.avoidanceAttempt, t.counterAttempt);
			if (!windowResponse.equals("no_clear_window")) {
				inc("defence.open_window.attacks");
				inc("defence.open_window." + windowResponse + (t.hit ? ".hit" : ".safe"));
				if (!t.avoidanceAttempt) {
					inc("defence.open_window.no_avoidance_attempt." + (t.hit ? "hit" : "safe"));
					inc("defence.open_window.vs." + t.attack.name
							+ "." + windowResponse + (t.hit ? ".hit" : ".safe"));
					event("OPEN DEFENCE WINDOW", String.format(Locale.ROOT,
							"%s -> %s | response=%s | free affordable-roll window %d..%dt, longest %dt"
									+ " | stamina >= %.1f | decided=%s",
							t.attack.name, outcome, windowResponse,
							t.openWindowFirst - t.at, t.openWindowLast - t.at,
							t.openWindowBest, t.openWindowStamina, decision));
				}
			}
			String respKey = resp.replace(' ', '_');
			inc("defence.outcome." + outcome);
			inc("defence.answer." + respKey + "." + (t.hit ? "hit" : "safe"));
			inc("defence.answer_outcome." + respKey + "." + outcome);
			// Runs of characters other than letters and digits become underscores. Example: "too
			// fast for its reaction (8t)" becomes "too_fast_for_its_reaction_8t_".
			if (!cause.isEmpty()) inc("defence.hit_cause." + cause.replaceAll("[^A-Za-z0-9]+", "_"));
			inc("defence.decision." + decision.replace(' ', '_') + "." + (t.hit ? "hit" : "safe"));
			inc("defence.vs." + t.attack.name + "." + (t.hit ? "hit" : "safe"));
			inc("defence.state_at_start." + t.state0 + "." + (t.hit ? "hit" : "safe"));
			if (t.sneak) inc("defence.sneak_attack." + respKey + "." + (t.hit ? "hit" : "safe"));
			// Jumpable attacks are split into sneak, easy and hard, with sneak taking precedence.
			if (t.jumpable) inc("defence.jumpable_" + (t.sneak ? "sneak" : t.easyJump ? "easy" : "hard")
					+ "." + respKey + "." + (t.hit ? "hit" : "safe"));
			if (t.linear) {
				inc("defence.line_attack.feet_" + t.feet0 + "." + (t.hit ? "hit" : "safe"));
				if (!t.hit && t.theirAimAtContact > 30) inc("defence.line_attack.missed_by_angle");
			}
			// Walk answers, and answers already under way when the attack began, have no usable
			// lead and are left out of the timing buckets.
			if (!Float.isNaN(t.responseLead) && t.responseAt != NEVER && !t.responseKind.equals("walk")) {
				inc("defence.answer_timing." + respKey + "." + leadBucket(t.responseLead)
						+ "." + (t.hit ? "hit" : "safe"));
			}

			event("THEIR ATTACK", String.format(Locale.ROOT,
					"%s -> %s%s | answer=%s%s | decided=%s | dist %.2f->min %s reach %.2f"
							+ " | its state %s (at contact %s) | their aim at contact %s | %s%s%s | said: %s",
					t.attack.name, outcome, cause.isEmpty() ? "" : " (" + cause + ")",
					resp, t.responseAt == NEVER ? "" : String.format(Locale.ROOT, " %.2fs before their blade", t.responseLead),
					decision, t.dist0, Double.isNaN(t.minDist) ? "-" : String.format(Locale.ROOT, "%.2f", t.minDist),
					t.attack.reach, t.state0, t.stateAtContact,
					Float.isNaN(t.theirAimAtContact) ? "-" : String.format(Locale.ROOT, "%.0f", t.theirAimAtContact),
					t.sneak ? "sneak " : "", t.linear ? "line " : t.attack.sweep.name().toLowerCase(Locale.ROOT) + " ",
					t.jumpable ? (t.easyJump ? "easy-jump" : "hard-jump") : "",
					String.join(" / ", t.said)));
		}

		// ---- being hit

		void tookHit(DamageSource source, float amount) {
			int now = self.f_19797_;
			Entity by = source.m_7639_();
			// Damage from any source other than the opponent's UUID is counted separately and
			// touches no open event.
			boolean fromThem = by != null && by.m_20148_().equals(opponentId);

			Body body = self.body();
			DuelGoal goal = self.duelGoal();

			if (!fromThem) {
				inc("taken.other_sources");
				add("taken.other_damage", amount);
				if (guardUp != null && source.m_19385_().equals("generic")) inc("guard.chip_hits");
				return;
			}

			seen.markTheyHitUs();
			// Example: hits at ticks 100, 130 and 200 give in-a-row counts of 1, 2 and 1, provided
			// Opponent.since treats a 30-tick gap as inside its 40-tick window.
			hitsInRow = Opponent.since(lastTakenAt, now, 40) ? hitsInRow + 1 : 1;
			lastTakenAt = now;

			Hit h = new Hit();
			h.at = now;
			h.damage = amount;
			// The state from the end of the last tick, if it is that recent.
			boolean fresh = snapTick != NEVER && now - snapTick >= 0 && now - snapTick <= 1;
			h.state = fresh ? snapState : stateOf(body, goal, now);
			h.phase = fresh ? snapPhase : goal.phase().name();
			h.feet = fresh ? snapFeet : goal.feetName();
			h.from = directionOf(self, by);
			h.distance = self.m_20270_(by);
			h.stamina = fresh ? snapStamina : body.stamina();
			h.breathing = fresh ? snapBreathing : goal.breathing();
			h.plan = fresh ? snapPlan : goal.planName(now);
			h.poiseBefore = lastPoise;
			h.theirs = seen.attack != null ? seen.attack.name : seen.action.name().toLowerCase(Locale.ROOT);

			// Whether it was hit during its own attack, up to that attack's contact end.
			if (fresh && snapMove != null && !snapState.equals("staggered")) {
				h.ownMove = snapMove;
				if (snapCharging) {
					h.ownAttack = true;
				} else {
					// Elapsed time is carried forward at 0.05 s per tick, so a snapshot at 0.30 s
					// one tick ago gives 0.35 s. The hit counts as during its own attack up to
					// contactEnd.
					float e = snapElapsed + (now - snapTick) * 0.05f;
					h.ownElapsed = e;
					h.armoured = snapMove.armouredAt(e);
					h.swingWindow = snapWindow;
					h.ownAttack = e <= snapMove.profile.contactEnd;
				}
			}
			h.inRow = hitsInRow;
			pendingHits.add(h);

			inc("taken.hits");
			add("taken.damage", amount);
			inc("taken.state." + h.state);
			add("taken.damage_by_state." + h.state, amount);
			add("taken.damage_by_phase." + h.phase, amount);
			add("taken.damage_by_stamina." + staminaBucket(h.stamina), amount);
			add("taken.damage_by_attack." + h.theirs, amount);
			inc("taken.stamina." + staminaBucket(h.stamina));
			inc("taken.from." + h.from);
			inc("taken.phase." + h.phase);
			// The feet counters apply only to plain movement states.
			if (h.state.startsWith("walking") || h.state.startsWith("standing")
					|| h.state.startsWith("sprinting")) {
				inc("taken.feet." + h.feet);
			}
			inc("taken.by." + h.theirs);
			// Runs of five or more hits share bucket 5.
			inc("taken.in_a_row." + Math.min(h.inRow, 5));
			if (h.breathing) inc("taken.while_breathing");
			if (!h.plan.isEmpty()) inc("taken.with_a_plan_pending." + h.plan);
			if (!h.ownAttack && Opponent.since(lastSwingEndAt, now, 10)) {
				inc("taken.within_0.5s_after_its_swing");
			}
			if (goal.isDrinking(now)) inc("heal.interrupted_by_a_hit");

			Threat t = threat;
			// Only the first hit of a threat is recorded. ourLanded starts equal to
			// ourLandedFirst, so a counter that landed before the hit counts as both.
			if (t != null && !t.hit) {
				t.hit = true;
				t.hitAt = now;
				t.hitState = h.state;
				t.hitFrom = h.from;
				t.responseAtHit = t.response;
				t.ourLandedFirst |= swing != null && swing.landed;
				t.ourLanded = t.ourLandedFirst;
			}
			// weHit marks the first hit taken during its swing; closeSwing uses it to decide
			// whether the swing was interrupted.
			if (swing != null && !swing.weHit) {
				swing.weHit = true;
				swing.weHitAt = now;
			}
			if (roll != null && roll.hitAt == NEVER) roll.hitAt = now;
			// The jump is diagnosed before hitAt is set, so only its first hit is diagnosed.
			if (jump != null && jump.hitAt == NEVER) {
				diagnoseJumpHit(now, jump, h);
				jump.hitAt = now;
			}
			// Every hit from them while a guard is raised counts as having come through it.
			if (guardUp != null) guardUp.hitThrough++;
		}

		/**
		 * Resolves the hits of earlier ticks: whether they staggered it, and whether a hit
		 * during its own attack interrupted it.
		 */
		void resolveHits(int now, Body body) {
			if (pendingHits.isEmpty()) return;
			for (Hit h : pendingHits) {
				if (now == h.at) continue;   // the stagger shows on a later tick
				h.resolved = true;

				// All hits pending from earlier ticks read the same current stagger and poise, so
				// hits resolved together get the same result.
				boolean staggered = body.staggered();
				String kind = staggered ? staggerKind(body.patch()) : "none";
				double poiseAfter = PoiseRules.currentPoise(self);

				inc("taken.stagger." + kind);
				inc("taken.stagger_by_state." + h.state + "." + (staggered ? "staggered" : "kept_going"));

				// Hits that found it already staggered are left out of the interrupt counters.
				if (h.ownAttack && !h.state.equals("staggered")) {
					String role = h.ownMove == null ? "?" : roleName(h.ownMove);
					inc("interrupt.hits_during_its_own_attack");
					inc("interrupt.by_role." + role + "." + (staggered ? "interrupted" : "kept_going"));
					if (staggered) inc("interrupt.interrupted");
					else {
						// A hit that did not stagger its own attack is put down to hyper armour
						// first, then the swing window, and otherwise poise.
						String why = h.armoured ? "hyper_armour"
								: h.swingWindow ? "swing_poise_window" : "poise_held";
						inc("interrupt.kept_going." + why);
					}
				}

				event("TOOK HIT", String.format(Locale.ROOT,
						"%.1f dmg by %s from the %s at %.2f | it was %s (phase %s, feet %s%s%s)"
								+ " | stagger %s | poise %s -> %s%s%s | stamina %.1f%s | hit %d in a row",
						h.damage, h.theirs, h.from, h.distance, h.state, h.phase, h.feet,
						h.ownMove == null ? "" : String.format(Locale.ROOT, ", own %s at %.2fs",
								h.ownMove.name(), h.ownElapsed),
						h.plan.isEmpty() ? "" : ", plan " + h.plan,
						kind, fmtPoise(h.poiseBefore), fmtPoise(poiseAfter),
						h.armoured ? " HYPER ARMOUR" : "", h.swingWindow ? " swing-window" : "",
						h.stamina, h.breathing ? " breathing" : "", h.inRow));
			}
			// Hits from this tick stay pending for the next call. Removal happens after the loop
			// rather than during it.
			pendingHits.removeIf(h -> h.resolved);
		}

		// ---- our contacts

		void dealtHit(LivingEntity victim, float amount) {
			int now = self.f_19797_;
			// Damage dealt to anyone but the opponent is ignored entirely.
			if (!victim.m_20148_().equals(opponentId)) return;
			lastDealtAt = now;
			inc("dealt.hits");
			add("dealt.damage", amount);

			Swing s = swing;
			if (s == null) { inc("dealt.outside_a_swing"); return; }
			// Only the first damage of a swing sets landedAt, the aim and the airborne counters.
			// The damage total still grows with later hits.
			if (!s.landed) {
				s.landed = true;
				s.landedAt = now;
				s.aimAtHit = aimError(self, victim);
				if (!victim.m_20096_() && !victim.m_20069_()) {
					inc("dealt.hit_them_in_the_air." + roleName(s.move));
					inc("dealt.hit_them_in_the_air_feet_at."
							+ heightBucket(victim.m_20186_() - self.m_20186_()));
				}
				// A counter that lands before or after their hit on it.
				Threat t = threat;
				// For a counter answer, landing before their hit sets ourLandedFirst and landing
				// after it sets ourLanded. closeThreat uses these to name the trade.
				if (t != null && (t.responseKind.equals("swing") || t.responseKind.equals("charge"))) {
					if (!t.hit) t.ourLandedFirst = true;
					else t.ourLanded = true;
				}
			}
			s.dealt += amount;
			inc("dealt.by_role." + roleName(s.move));
		}

		/** Its guard took a blow of theirs. */
		void weBlocked(boolean parried, boolean broken) {
			seen.markTheyHitUs();
			if (broken) guardBrokenAt = self.f_19797_;
			GuardUp g = guardUp;
			if (g != null) {
				if (broken) g.broken = true;
				else if (parried) g.parries++;
				else g.blocks++;
			}
			// Each blow is one of broken, parried or blocked, with broken taking precedence. The
			// threat records it only before any hit.
			inc(broken ? "guard.broken" : parried ? "guard.parries" : "guard.blocks");
			Threat t = threat;
			if (t != null && !t.hit) {
				if (broken) t.broken = true;
				else if (parried) t.parried = true;
				else t.blocked = true;
			}
		}

		/** A blow of theirs passed through it: an untouchable jump or the roll's invulnerability. */
		void missedUs(String why, DamageSource source) {
			Entity by = source.m_7639_();
			if (by == null || !by.m_20148_().equals(opponentId)) return;
			inc("defence.missed_us." + why);
			Threat t = threat;
			if (t != null && !t.hit) {
				// Any reason other than "untouchable" is treated as the roll's invulnerability.
				if (why.equals("untouchable")) t.untouchable = true;
				else t.iframed = true;
			}
			if (why.equals("untouchable") && jump != null) jump.saves++;
		}

		/** A contact of its blade with them; each type is counted once per swing. */
		void ourContact(Entity target, String result, double dy, boolean air) {
			if (!target.m_20148_().equals(opponentId)) return;
			int now = self.f_19797_;
			String type = result.toLowerCase(Locale.ROOT);
			// A reported miss is reclassified. An opponent in an unfinished DodgeAnimation makes
			// it "dodged", an InvaderEntity opponent that is untouchable makes it
			// "untouchable_jump", and anything else is "missed_other".
			if (type.equals("missed")) {
				// A miss is a dodge when they are in a roll.
				LivingEntityPatch<?> tp = (LivingEntityPatch<?>) EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class);
				AnimationPlayer p = tp == null ? null : tp.getAnimator().getPlayerFor(null);
				boolean rolling = p != null && !p.isEmpty() && !p.isEnd()
						&& p.getRealAnimation() != null && p.getRealAnimation().get() instanceof DodgeAnimation;
				type = rolling ? "dodged"
						: target instanceof InvaderEntity other && other.body().untouchable() ? "untouchable_jump"
						: "missed_other";
			}

			Swing s = swing;
			String role = s == null ? "outside_a_swing" : roleName(s.move);
			// contactTypes.add returns false for a repeat, so each type is counted once per swing.
			// Contacts outside a swing are counted each time.
			if (s != null && !s.contactTypes.add(type)) return;

			inc("contact." + type);
			inc("contact.by_role." + role + "." + type);
			if (air) {
				inc("contact.them_airborne." + role + "." + type);
				inc("contact.them_airborne_feet_at." + heightBucket(dy) + "." + role);
			}

			if (s != null) {
				// Only the first contact's height and airborne flag are kept.
				if (s.firstContactAt == NEVER) {
					s.firstContactAt = now;
					s.contactDy = dy;
					s.contactAir = air;
				}
				if (type.equals("dodged")) s.iframed = true;
				else if (type.equals("blocked")) s.blocked = true;
			}
			if (type.equals("blocked")) {
				ourBlockedAt = now;
				classifyBlock(clipName((LivingEntityPatch<?>) EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class)), s);
			}

			event("CONTACT", String.format(Locale.ROOT, "%s %s -> %s | their feet %+.2f from its feet%s | at %.2f s of the swing",
					role, s == null ? "" : s.move.name(), type, dy, air ? " (airborne)" : "",
					s == null ? 0f : (now - s.at) * 0.05f));
		}

		/**
		 * Tells a blocked blow apart by their animation clip: a guard break, a parry, or a block.
		 */
		void classifyBlock(String clip, @Nullable Swing s) {
			boolean broke = clip.contains("guard_break");
			// Matching uses substrings of the lower-cased clip name, so the "-" returned when no
			// clip plays falls through to a plain block.
			boolean parry = !broke && (clip.contains("parr") || clip.contains("hit_active")
					|| clip.contains("deflect"));
			inc(broke ? "dealt.broke_their_guard" : parry ? "dealt.parried_by_them" : "dealt.blocked_by_them");
			inc("dealt.blocked_by_their_clip." + clip);
			if (s != null) {
				if (parry) s.parried = true;
				if (broke) s.brokeGuard = true;
			}
			event(broke ? "BROKE THEIR GUARD" : parry ? "PARRIED BY THEM" : "BLOCKED BY THEM", "their clip " + clip);
		}

		// ---- the state

		/**
		 * What it is doing now, as one name, checked in order of priority.
		 */
		String stateOf(Body body, DuelGoal goal, int now) {
			// The order settles overlapping states; for example, an invader that is both staggered
			// and charging reports "staggered".
			if (body.staggered()) return "staggered";
			if (goal.isDrinking(now)) return "drinking";
			if (body.charging()) return "charging_heavy";
			Move cur = body.current();
			if (cur != null && body.swinging()) {
				float e = body.elapsed();
				String role = roleName(cur);
				// Example: with contact from 0.3 to 0.5 s, elapsed 0.2 gives own_windup_, 0.4
				// gives own_hit_ and 0.6 gives own_recovery_, each followed by the role name.
				return e < cur.profile.contactStart ? "own_windup_" + role
						: e <= cur.profile.contactEnd ? "own_hit_" + role : "own_recovery_" + role;
			}
			LivingEntityPatch<?> patch = body.patch();
			if (patch != null) {
				AnimationPlayer p = patch.getAnimator().getPlayerFor(null);
				if (p != null && !p.isEmpty() && !p.isEnd() && p.getRealAnimation() != null
						&& p.getRealAnimation().get() instanceof DodgeAnimation) {
					// A roll is early for its first 7 ticks. Once the clip is over, "after_roll"
					// holds until 30 ticks after the roll's start.
					return now - body.lastRollAt() <= 7 ? "roll_early" : "roll_late";
				}
			}
			if (body.lastRollAt() != NEVER && now - body.lastRollAt() <= 30) return "after_roll";
			if (body.airborne() || body.jump.active()) return "airborne";
			if (landedAt != NEVER && now - landedAt <= 6) return "landing";
			if (body.guard.up()) return "guard";
			if (body.inAction()) return "other_action";
			String feet = goal.feetName();
			// Any pace other than STILL and SPRINT counts as walking.
			return switch (body.pace()) {
				case STILL -> "standing_" + feet;
				case SPRINT -> "sprinting";
				default -> "walking_" + feet;
			};
		}

		// ---- the end of the fight

		void finish(String why, int now) {
			if (done) return;
			// Open events close before done is set and before the write, so their outcome counters
			// and event lines reach the final record. A second call returns at once.
			closeSwing(now, self.body(), "fight over");
			closeRoll(now);
			closeJump(now);
			closeGuard(now);
			if (threat != null) closeThreat(now, self.body(), "fight over");
			done = true;
			endReason = why;
			event("END", why);
			write(why, true);
		}

		// ---- writing

		void write(String why, boolean last) {
			Path dir = folder();
			String report = report(why);
			String counters = counterJson(why);
			// Everything is built here; the writer thread only touches the disk.
			String events = "t(ticks since start)\ttype\tdetail\n" + this.events;
			// Only the final write builds an index row. Its percentage of attacks not hit
			// subtracts the hit threats from all their attacks: 10 attacks with 3 hits give 70%.
			String line = !last ? null : String.join("\t",
					base, test, startedWall, fmt((lastTick - startTick) / 20.0), who(), opponentName,
					String.join(" / ", theirWeapons), why,
					fmt0(get("swing.thrown")), pct(get("swing.outcome.landed"), get("swing.thrown")),
					fmt0(get("player.attacks")),
					pct(get("player.attacks") - get("defence.outcome.hit"), get("player.attacks")),
					fmt0(get("taken.hits")), fmt(get("taken.damage")), fmt(get("dealt.damage")))
					+ "\n";
			// Local copies are captured, so the queued task reads no field of the Fight.
			String base = this.base;
			WRITER.execute(() -> {
				try {
					Files.createDirectories(dir);
					Files.writeString(dir.resolve(base + ".txt"), report, StandardCharsets.UTF_8);
					Files.writeString(dir.resolve(base + ".json"), counters, StandardCharsets.UTF_8);
					Files.writeString(dir.resolve(base + ".events.tsv"), events, StandardCharsets.UTF_8);
					if (line != null) {
						Path index = dir.resolve("index.tsv");
						// The header is written only when index.tsv does not exist yet; rows are
						// then appended after it.
						if (!Files.exists(index)) {
							Files.writeString(index, "file\ttest\tstarted\tseconds\tinvader\topponent\ttheir weapons\tend\t"
									+ "swings\tlanded%\ttheir attacks\tsafe%\thits taken\tdamage taken\tdamage dealt\n",
									StandardCharsets.UTF_8);
						}
						Files.writeString(index, line, StandardCharsets.UTF_8,
								StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					}
				} catch (IOException e) {
					// A failed write is logged with the base name. write returns before the task
					// runs, so the Fight does not see the failure.
					BksInvaders.LOGGER.warn("[invaders] could not write the fight record {}: {}", base, e.toString());
				}
			});
		}

		// ---- the report

		String report(String why) {
			StringBuilder b = new StringBuilder();
			b.append("BK's Invaders - fight record\n");
			if (!test.isEmpty()) b.append("TEST ").append(test).append(": ").append(testLine).append('\n');
			b.append("invader:  ").append(self.m_7755_().getString()).append(" (id ").append(self.m_19879_()).append(") ").append(who()).append('\n');
			b.append("opponent: ").append(opponentName).append(", weapons seen: ").append(String.join(" / ", theirWeapons)).append('\n');
			b.append("started:  ").append(startedWall).append(", ").append(fmt((lastTick - startTick) / 20.0)).append(" s so far");
			b.append(done ? ", ended: " + endReason : ", still running (" + why + ")").append('\n');
			b.append("health:   invader ").append(fmt(self.m_21223_())).append(" / ").append(fmt(self.m_21233_()))
					.append(" (started ").append(fmt(hpStart)).append("), opponent started at ").append(fmt(oppHpStart)).append('\n');

			b.append("\n== HEADLINE ==\n");
			for (String line : headline()) b.append(line).append('\n');

			b.append("\n== EVERY COUNTER ==\n");
			String section = "";
			for (Map.Entry<String, Double> e : counts.entrySet()) {
				// A key's section is the part before its first dot, and a key with no dot gets an
				// empty section. Keys of the same section sit together in the sorted map, so each
				// heading is printed once per run.
				String s = e.getKey().substring(0, Math.max(0, e.getKey().indexOf('.')));
				if (!s.equals(section)) {
					section = s;
					b.append('\n').append('[').append(section).append("]\n");
				}
				double v = e.getValue();
				// Whole values print with no decimals and others with two: 12.0 prints as 12 and
				// 3.25 as 3.25.
				b.append(e.getKey()).append(" = ").append(v == Math.rint(v) ? fmt0(v) : fmt(v)).append('\n');
			}
			b.append("\n(the event log beside this file has one line per swing, answer, hit, roll, jump, guard and stagger)\n");
			return b.toString();
		}

		String counterJson(String why) {
			JsonObject root = new JsonObject();
			root.addProperty("schema", 1);
			root.addProperty("file", base);
			root.addProperty("test", test);
			root.addProperty("test_description", testLine);
			root.addProperty("invader", who());
			root.addProperty("opponent", opponentName);
			root.addProperty("finished", done);
			root.addProperty("end", done ? endReason : why);
			// seconds is clamped so it cannot go negative.
			root.addProperty("seconds", Math.max(0, lastTick - startTick) / 20.0);
			root.addProperty("health_start", hpStart);
			root.addProperty("health_remaining", self.m_21223_());
			root.addProperty("health_max", self.m_21233_());
			JsonObject values = new JsonObject();
			counts.forEach(values::addProperty);
			root.add("counters", values);
			return new GsonBuilder().setPrettyPrinting().create().toJson(root);
		}

		List<String> headline() {
			List<String> out = new ArrayList<>();
			// The duration is at least one tick, so a headline read on the first tick shows 0 s
			// instead of a negative or empty span.
			double secs = Math.max(1, lastTick - startTick) / 20.0;
			out.add(String.format(Locale.ROOT,
					"Fight %.0f s vs %s: it hit %d times for %s, took %d hits for %s.",
					secs, opponentName, (int) get("dealt.hits"), fmt(get("dealt.damage")),
					(int) get("taken.hits"), fmt(get("taken.damage"))));

			double thrown = get("swing.thrown");
			out.add(String.format(Locale.ROOT,
					"Its swings: %d thrown, landed %s, broke your guard %d"
							+ " | dodged %d, jumped %d, blocked %d, parried %d"
							+ " | out of reach %d, off aim %d, missed in reach %d"
							+ " | interrupted %d, cancelled %d",
					(int) thrown, pct(get("swing.outcome.landed"), thrown),
					(int) get("swing.outcome.broke_their_guard"),
					(int) get("swing.outcome.dodged_by_roll"),
					(int) get("swing.outcome.jumped_over"),
					(int) get("swing.outcome.blocked_by_them"),
					(int) get("swing.outcome.parried_by_them"),
					(int) get("swing.outcome.out_of_reach"),
					(int) get("swing.outcome.off_aim"),
					(int) get("swing.outcome.missed_in_reach"),
					(int) get("swing.outcome.interrupted"),
					(int) get("swing.outcome.cancelled_before_its_hit")));

			StringBuilder chain = new StringBuilder("Light chain: ");
			// Only auto1 to auto6 are listed, and only those thrown at least once.
			for (int i = 1; i <= 6; i++) {
				double n = get("swing.light_chain.auto" + i);
				if (n > 0) chain.append("auto").append(i).append(' ').append((int) n).append("  ");
			}
			// No code in this class increments the chain.* counters; they arrive through count and
			// note, and get returns 0 for any that never arrived.
			chain.append(String.format(Locale.ROOT, "| chain windows %d: went on %d, delayed %d, heavy end %d, stopped %d",
					(int) get("chain.window"),
					(int) (get("chain.next.string_light") + get("chain.next.true_combo")),
					(int) get("chain.next.delayed_string"),
					(int) get("chain.next.heavy_end"),
					(int) get("chain.stopped")));
			out.add(chain.toString());

			out.add(String.format(Locale.ROOT,
					"Rhythm: swings after walking %d, without walking between %d"
							+ ", strings on the 0.4 s chain watch %d | most common: %s",
					(int) get("rhythm.swing_after_walking"),
					(int) get("rhythm.swing_without_walking_between"),
					(int) get("chain.next.string_light_on_the_watch"),
					top("sequence.", 5)));

			double attacks = get("player.attacks");
			out.add(String.format(Locale.ROOT,
					"Clear defence windows: %d attacks | ignored and hit %d | chose a counter instead and hit %d"
							+ " | avoidance attempted %d (at least two free ticks with an affordable roll before contact)",
					(int) get("defence.open_window.attacks"),
					(int) get("defence.open_window.ignored.hit"),
					(int) get("defence.open_window.chose_counter.hit"),
					(int) (get("defence.open_window.attempted_avoidance.hit")
							+ get("defence.open_window.attempted_avoidance.safe"))));
			out.add(String.format(Locale.ROOT,
					"Jump first-hit timing: too early %d, too late %d, air attack finished too early %d"
							+ " | separate: follow-up %d, path/height %d, offensive %d, unknown %d"
							+ " (observed timing, not proven cause)",
					(int) get("jump.failure.jump_too_early"),
					(int) get("jump.failure.jump_too_late"),
					(int) get("jump.failure.jump_attack_too_early"),
					(int) get("jump.failure.follow_up"),
					(int) get("jump.failure.path_or_height"),
					(int) get("jump.failure.offensive_jump"),
					(int) get("jump.failure.unknown_timing")));
			// Jump and guard answers add in the untouchable and parry variants. Swing answers are
			// keyed "swing_" plus the role, so sumPrefix gathers every role.
			out.add(String.format(Locale.ROOT,
					"Your attacks: %d, it was hit by %d (%s safe)"
							+ " | rolled %d/%d safe, jumped %d/%d, guarded %d/%d, hit back %d/%d, walked out %d/%d, nothing %d/%d",
					(int) attacks, (int) get("defence.outcome.hit"),
					pct(attacks - get("defence.outcome.hit"), attacks),
					(int) get("defence.answer.roll.safe"),
					(int) (get("defence.answer.roll.safe") + get("defence.answer.roll.hit")),
					(int) (get("defence.answer.jump.safe") + get("defence.answer.jump_(untouchable).safe")),
					(int) (get("defence.answer.jump.safe") + get("defence.answer.jump.hit")
							+ get("defence.answer.jump_(untouchable).safe") + get("defence.answer.jump_(untouchable).hit")),
					(int) (get("defence.answer.guard.safe") + get("defence.answer.parry.safe")),
					(int) (get("defence.answer.guard.safe") + get("defence.answer.guard.hit")
							+ get("defence.answer.parry.safe") + get("defence.answer.parry.hit")),
					(int) sumPrefix("defence.answer.swing_", ".safe"),
					(int) (sumPrefix("defence.answer.swing_", ".safe") + sumPrefix("defence.answer.swing_", ".hit")),
					(int) get("defence.answer.walked_out.safe"),
					(int) (get("defence.answer.walked_out.safe") + get("defence.answer.walked_out.hit")),
					(int) get("defence.answer.none.safe"),
					(int) (get("defence.answer.none.safe") + get("defence.answer.none.hit"))));

			out.add("Hit while: " + top("taken.state.", 6) + " | from " + top("taken.from.", 3));
			out.add("Most damage taken while (damage points): " + top("taken.damage_by_state.", 5));

			out.add(String.format(Locale.ROOT,
					"Hit in its own attack: %d, interrupted %d, kept going %d (%s)",
					(int) get("interrupt.hits_during_its_own_attack"),
					(int) get("interrupt.interrupted"),
					(int) sumPrefix("interrupt.kept_going.", ""),
					top("interrupt.kept_going.", 3)));

			// Shares of time divide by at least one tick, so a fight with no engaged ticks prints
			// 0%.
			out.add(String.format(Locale.ROOT,
					"Turning: swings landed after a turn over 60 deg %d | its aim at contact %s | you behind it %.0f%% of the time",
					(int) sumPrefix("swing.landed_after_big_turn.", ""),
					top("swing.aim_at_contact.", 4),
					100.0 * get("rotation.they_are_behind_it_ticks") / Math.max(1.0, get("time.ticks"))));

			out.add(String.format(Locale.ROOT,
					"Stamina: lowest %.1f, breathing %.0f%% of the time, refused %d | rolls %d (%s) | jumps %d | guards %d",
					minStamina,
					100.0 * get("time.breathing") / Math.max(1.0, get("time.ticks")),
					(int) sumPrefix("stamina.refused.", ""),
					(int) get("roll.count"), top("roll.outcome.", 3),
					(int) get("jump.count"),
					(int) get("guard.raised")));
			out.add(String.format(Locale.ROOT,
					"Bodies: overlapping %d ticks, its moves stopped by a body %d ticks",
					(int) get("collision.bodies_overlapping_ticks"),
					(int) sumPrefix("collision.its_move_stopped_by_a_body_ticks.", "")));

			// The fear, feint and learned counters, like stamina.refused, come in through count
			// and note; missing ones read as 0.
			out.add(String.format(Locale.ROOT,
					"Fear: scared %d times (%.1f s), panicking %.1f s"
							+ " | rolled out of a stagger %d, rolled at once vs a swing %d, panic rolls %d"
							+ " | feints %d (drew a swing %d) | learned to throw less %d"
							+ " | your charges %d (avg %.2f s)"
							+ " | your rolls %.2f blocks on average (%d)",
					(int) get("fear.became_scared"), get("fear.ticks_scared") / 20.0,
					get("fear.ticks_panicking") / 20.0,
					(int) get("fear.rolled_out_of_the_stagger"),
					(int) get("fear.rolled_at_once"), (int) get("fear.panic_roll"),
					(int) get("feint.started"), (int) get("feint.drew_their_swing"),
					(int) sumPrefix("learned.", ""),
					(int) get("player.charges"),
					get("player.charge_ticks") / 20.0 / Math.max(1.0, get("player.charges")),
					get("player.roll_distance_total") / Math.max(1.0, get("player.rolls_measured")),
					(int) get("player.rolls_measured")));
			return out;
		}

		/** The sum of the counters under {@code prefix} whose keys end in {@code suffix} (any, if empty). */
		double sumPrefix(String prefix, String suffix) {
			double s = 0;
			// tailMap starts at the first key not below the prefix, and keys sharing the prefix
			// follow it in order. The loop therefore stops at the first key that lacks the prefix.
			for (Map.Entry<String, Double> e : counts.tailMap(prefix, true).entrySet()) {
				if (!e.getKey().startsWith(prefix)) break;
				if (!suffix.isEmpty() && !e.getKey().endsWith(suffix)) continue;
				s += e.getValue();
			}
			return s;
		}

		/** The {@code n} largest counters under {@code prefix}, or "-" if none. */
		String top(String prefix, int n) {
			List<Map.Entry<String, Double>> list = new ArrayList<>();
			for (Map.Entry<String, Double> e : counts.tailMap(prefix, true).entrySet()) {
				if (!e.getKey().startsWith(prefix)) break;
				list.add(e);
			}
			// The list is sorted largest first, and ties keep the map's key order because
			// List.sort is stable. A result looks like "walking_close 4, staggered 2".
			list.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < Math.min(n, list.size()); i++) {
				if (i > 0) b.append(", ");
				b.append(list.get(i).getKey().substring(prefix.length()))
						.append(' ').append(fmt0(list.get(i).getValue()));
			}
			return b.length() == 0 ? "-" : b.toString();
		}
	}

	// ------------------------------------------------------------------------
	// Open events

	/** One hit taken, until it is resolved on a later tick. */
	private static final class Hit {
		int at;
		float damage;
		String state = "", phase = "", feet = "", from = "";
		double distance;
		float stamina;
		boolean breathing;
		String plan = "";
		double poiseBefore;
		String theirs = "";
		/** Its own move when hit, if it was swinging or charging. */
		@Nullable
		Move ownMove;
		/** Seconds into its own move when hit. */
		float ownElapsed;
		/** Whether its own move had hyper armour at that moment. */
		boolean armoured;
		/**
		 * swingWindow copies inSwingWindow from the snapshot; resolveHits uses it to explain a hit
		 * the invader shrugged off.
		 */
		boolean swingWindow;
		/** Whether it was hit during its own attack. */
		boolean ownAttack;
		int inRow;
		/**
		 * resolved lets resolveHits remove handled hits after its loop.
		 */
		boolean resolved;
	}

	/** One swing of its own. */
	private static final class Swing {
		Move move;
		int at;
		String why = "", setup = "", before = "";
		double dist0;
		float aim0;
		String theirs0 = "";
		float stamina0;
		float snap1, snap3, turnIntoContact;
		boolean theyRolling0;

		/** Whether the swing reached its contact window. */
		boolean sawWindow;
		/**
		 * minDist starts at 99 and aimAtMin at 180, so the first reading in the contact window
		 * replaces them. A swing that never reached its window keeps these values.
		 */
		double minDist = 99;
		float aimAtMin = 180, aimAtContact = Float.NaN, aimAtHit = Float.NaN;
		boolean theyRolled, theyAirborne, theyGuarded, theyStaggered;
		boolean landed;
		int landedAt = NEVER;
		float dealt;
		String theirStagger = "";
		boolean blocked, parried, brokeGuard;
		boolean iframed, weHit;
		int weHitAt = NEVER;

		/** The contact types already counted for this swing. */
		final Set<String> contactTypes = new HashSet<>();
		int firstContactAt = NEVER;
		double contactDy;
		boolean contactAir;
	}

	/** One attack of theirs, and its answer to it. */
	private static final class Threat {
		boolean avoidanceAttempt;
		boolean counterAttempt;
		/**
		 * The window fields hold the current run, the longest run, the first and last open ticks,
		 * and the lowest stamina seen while open, which stays infinite until a tick is open.
		 */
		int openWindowRun, openWindowBest, openWindowFirst = NEVER, openWindowLast = NEVER;
		float openWindowStamina = Float.POSITIVE_INFINITY;
		AttackProfile attack;
		int at;
		double dist0;
		String state0 = "", stateAtContact = "-", feet0 = "";
		boolean sneak, linear, jumpable, easyJump;
		boolean inTheirReach0;
		int reaction;
		final List<String> said = new ArrayList<>();

		/**
		 * response stays "none" until respond or the walk-out rule in updateThreat sets it.
		 */
		String response = "none", responseKind = "none";
		/** The response as it stood when the hit landed. */
		String responseAtHit = "none";
		int responseAt = NEVER;
		/** Seconds between its answer and the start of their contact. */
		float responseLead = Float.NaN;

		boolean sawContact;
		int cutAt = NEVER;
		String cutBy = "";
		/** The last elapsed time read from their attack, and its tick. */
		float lastElapsed = Float.NaN;
		int lastElapsedTick = NEVER;
		double distAtContact = Double.NaN;
		/** The closest horizontal distance during their contact window. */
		double minDist = Double.NaN;
		float theirAimAtContact = Float.NaN;

		boolean hit;
		int hitAt = NEVER;
		String hitState = "", hitFrom = "";
		String jumpDiagnosis = "";
		boolean ourLanded, ourLandedFirst;

		boolean blocked, parried, broken, iframed, untouchable;
		boolean closed;
	}

	/** One roll of its own. */
	private static final class Roll {
		final int at;
		final String label;
		final Vec3 from, them;
		final float stamina;
		float direction = Float.NaN;
		int hitAt = NEVER;
		double distance = Double.NaN;

		Roll(int at, String label, Vec3 from, Vec3 them, float stamina) {
			this.at = at;
			this.label = label;
			this.from = from;
			this.them = them;
			this.stamina = stamina;
		}
	}

	/** One jump of its own. */
	private static final class Jump {
		final int at;
		final String label;
		final boolean untouchable, defensive;
		final Vec3 from;
		final double yaw;
		int targetAt = NEVER;
		String targetName = "unknown";
		double contactAt = Double.NaN;
		boolean contactSeen;
		int counterAt = NEVER;
		double counterEndAt = Double.NaN;
		int apexAt = NEVER;
		double height, maxHeight, verticalSpeed, forward, right, maxRight;
		String hitBy = "none", diagnosis = "none";
		int landedAt = NEVER, hitAt = NEVER;
		int saves;  // blows passed through while untouchable

		Jump(int at, String label, boolean untouchable, Vec3 from, float yaw) {
			this.at = at;
			this.label = label;
			this.untouchable = untouchable;
			// defensive is read from the opening words of the label; every other jump is treated
			// as offensive.
			this.defensive = label.startsWith("jump the ")
					|| label.startsWith("jump right ")
					|| label.startsWith("jumping your charged");
			this.from = from;
			this.yaw = Math.toRadians(yaw);
		}
	}

	/** One raising of its guard. */
	private static final class GuardUp {
		final int at;
		final String label;
		int blocks, parries, hitThrough;
		boolean broken;

		GuardUp(int at, String label) {
			this.at = at;
			this.label = label;
		}
	}

	// ------------------------------------------------------------------------
	// Measurements

	/**
	 * How far {@code to} is off the facing of {@code from}, in degrees 0..180.
	 */
	static float aimError(LivingEntity from, Entity to) {
		double dx = to.m_20185_() - from.m_20185_();
		double dz = to.m_20189_() - from.m_20189_();
		// When the two entities are less than 0.001 blocks apart horizontally, the direction is
		// undefined and 0 is returned.
		if (dx * dx + dz * dz < 1.0E-6) return 0;
		// The factor is 180 divided by pi, so want is in degrees, offset by 90 before being
		// compared with m_146908_.
		float want = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0f;
		return java.lang.Math.abs(Mth.m_14177_(want - from.m_146908_()));
	}

	/** Front, side or back of its body, for where a hit came from. */
	static String directionOf(LivingEntity self, Entity by) {
		double dx = by.m_20185_() - self.m_20185_();
		double dz = by.m_20189_() - self.m_20189_();
		if (dx * dx + dz * dz < 1.0E-6) return "front";
		float want = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0f;
		// This compares against self.f_20883_, not the m_146908_ that aimError reads. Example: 45
		// degrees off is front, 100 is side and 150 is back.
		float off = java.lang.Math.abs(Mth.m_14177_(want - self.f_20883_));
		return off <= 60 ? "front" : off <= 120 ? "side" : "back";
	}

	static double horizontal(Entity a, Entity b) {
		double dx = a.m_20185_() - b.m_20185_();
		double dz = a.m_20189_() - b.m_20189_();
		// The height difference is ignored.
		return java.lang.Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Half the arc a sweep covers, in degrees.
	 */
	static float arcOf(AttackProfile.Sweep sweep) {
		// Example: a HORIZONTAL sweep covers 75 degrees on each side, 150 in all.
		return switch (sweep) {
			case THRUST -> 20;
			case VERTICAL -> 25;
			case DIAGONAL -> 45;
			case HORIZONTAL -> 75;
		};
	}

	/** "auto1".. for the light chain, otherwise the role in lower case. */
	static String roleName(Move m) {
		// Example: a LIGHT move at index 2 gives "auto3", and any other role gives its enum name
		// in lower case.
		return m.role == Move.Role.LIGHT ? "auto" + (m.index + 1) : m.role.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The kind of stagger clip playing, with the clip's name when it has one.
	 */
	static String staggerKind(@Nullable LivingEntityPatch<?> patch) {
		if (patch == null) return "none";
		AnimationPlayer p = patch.getAnimator().getPlayerFor(null);
		if (p == null || p.isEmpty() || p.isEnd() || p.getRealAnimation() == null) {
			// When no clip is playing, a set hurt flag still reports the stagger, as
			// "hurt_no_clip".
			return patch.getEntityState().hurt() ? "hurt_no_clip" : "none";
		}
		StaticAnimation anim = (StaticAnimation) p.getRealAnimation().get();
		// The instanceof checks run in this order. An animation of any other type reports its
		// class's simple name.
		String kind = anim instanceof KnockdownAnimation ? "knockdown"
				: anim instanceof LongHitAnimation ? "long"
				: anim instanceof HitAnimation ? "short" : anim.getClass().getSimpleName();
		String name;
		try {
			Object key = anim.getRegistryName();
			String s = key == null ? "" : key.toString();
			// Only the part after the last slash is kept, so a short hit whose key ends in
			// "/hit_short" gives "short:hit_short".
			int slash = s.lastIndexOf('/');
			name = slash >= 0 ? s.substring(slash + 1) : s;
		} catch (RuntimeException ignored) { name = ""; }
		return name.isEmpty() ? kind : kind + ":" + name;
	}

	/**
	 * A counter key from an intent: the words before any detail, without numbers, move names
	 * or parentheses.
	 */
	static String key(String intent, @Nullable String moveName) {
		if (intent == null || intent.isEmpty()) return "unlabelled";
		String s = intent;
		// Example: "jump the heavy: 3 ticks" is cut to "jump the heavy" and becomes
		// "jump_the_heavy".
		int colon = s.indexOf(": ");
		if (colon > 0) s = s.substring(0, colon);
		for (String cut : new String[] { " vs ", " with ", " in " }) {
			int i = s.indexOf(cut);
			if (i > 0) s = s.substring(0, i);
		}
		StringBuilder b = new StringBuilder();
		for (String w : s.trim().split(" +")) {
			if (w.isEmpty()) continue;
			if (moveName != null && w.equals(moveName)) continue;
			// Words holding a digit, underscore, colon or slash, and words starting with a
			// parenthesis, are dropped, so "rush 2 (x)" becomes "rush". If nothing is left, the
			// key is "rush_or_plain".
			if (w.matches(".*[0-9_:/].*") || w.startsWith("(")) continue;
			if (b.length() > 0) b.append('_');
			b.append(w);
		}
		return b.length() == 0 ? "rush_or_plain" : b.toString();
	}

	/** The first decision among the intents said during an attack, or "-". */
	static String decisionOf(List<String> said, String attackName) {
		for (String s : said) {
			// Intents are compared in lower case, and the first matching intent in said order
			// decides; later ones are ignored.
			String l = s.toLowerCase(Locale.ROOT);
			if (l.startsWith("missed the read")) return "missed the read";
			if (l.startsWith("no answer")) return "no answer";
			if (l.startsWith("out of reach")) return "out of reach";
			if (l.startsWith("roll")) return "roll";
			if (l.startsWith("jump")) return "jump";
			if (l.startsWith("parry")) return "parry";
			if (l.startsWith("guard")) return "guard";
			if (l.startsWith("beat to punch") || l.startsWith("trade through")
					|| l.startsWith("finish")) return "hit back";
			if (l.startsWith("whiff punish")) return "whiff punish";
			if (l.startsWith("held back")) return "held back";
		}
		return "-";
	}

	static String heightBucket(double dy) {
		// Example: feet 0.5 above gives "0.4-0.8". Anything under 0.1, including negative values,
		// is "ground".
		return dy < 0.1 ? "ground" : dy < 0.4 ? "0.1-0.4" : dy < 0.8 ? "0.4-0.8"
				: dy < 1.2 ? "0.8-1.2" : "1.2+";
	}

	/** The name of the animation clip playing, in lower case, or "-". */
	static String clipName(@Nullable LivingEntityPatch<?> patch) {
		if (patch == null) return "-";
		AnimationPlayer p = patch.getAnimator().getPlayerFor(null);
		if (p == null || p.isEmpty() || p.isEnd() || p.getRealAnimation() == null) return "-";
		try {
			Object key = ((StaticAnimation) p.getRealAnimation().get()).getRegistryName();
			String s = key == null ? "" : key.toString();
			int slash = s.lastIndexOf('/');
			return (slash >= 0 ? s.substring(slash + 1) : s).toLowerCase(Locale.ROOT);
		} catch (RuntimeException ignored) {
			// If reading the registry name throws, the clip's class name is used instead, also in
			// lower case.
			return ((StaticAnimation) p.getRealAnimation().get()).getClass().getSimpleName().toLowerCase(Locale.ROOT);
		}
	}

	static String distanceBucket(double d) {
		// The buckets are half-open, so 3.0 goes to "3-4" and 8.0 to "8+".
		return d < 2 ? "0-2" : d < 3 ? "2-3" : d < 4 ? "3-4"
				: d < 5 ? "4-5" : d < 6 ? "5-6" : d < 8 ? "6-8" : "8+";
	}

	static String staminaBucket(float s) {
		// Stamina is read on a scale of 15, so 6 gives 0.4 and falls in "25-50pct".
		double f = s / 15.0f;
		return f < 0.1 ? "00-10pct" : f < 0.25 ? "10-25pct" : f < 0.5 ? "25-50pct"
				: f < 0.75 ? "50-75pct" : "75-100pct";
	}

	static String angleBucket(float a) {
		return a < 15 ? "00-15deg" : a < 30 ? "15-30deg" : a < 60 ? "30-60deg"
				: a < 90 ? "60-90deg" : a < 135 ? "90-135deg" : "135-180deg";
	}

	static String leadBucket(float lead) {
		// A negative lead means the answer came after their contact began.
		return lead < 0 ? "after_their_hit_started" : lead < 0.1f ? "0.0-0.1s_before"
				: lead < 0.2f ? "0.1-0.2s_before" : lead < 0.35f ? "0.2-0.35s_before" : "0.35s+_before";
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String fmt0(double v) {
		return String.format(Locale.ROOT, "%.0f", v);
	}

	static String fmtPoise(double v) {
		return Double.isNaN(v) ? "-" : String.format(Locale.ROOT, "%.1f", v);
	}

	static String pct(double a, double b) {
		// A zero or negative total prints "-". pct(3, 4) gives "75%", and pct(1, 0) gives "-".
		return b <= 0 ? "-" : String.format(Locale.ROOT, "%.0f%%", 100.0 * a / b);
	}
}
