package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.HitAnimation;
import yesman.epicfight.api.animation.types.KnockdownAnimation;
import yesman.epicfight.api.animation.types.LongHitAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * What we read of the entity we duel: where they are, what they are doing, and the timings of it.
 * <p>
 * Refreshed by {@link #read} each duel tick.
 */
public final class Opponent {

	/** "Happened a very long time ago" — cooldown checks never trip before any event. */
	public static final int NEVER = Integer.MIN_VALUE / 2;

	/** Everything we have seen for ourselves. A state of the world, never anyone's command. */
	public enum Action { NONE, ATTACK, ROLL, STAGGER, CHARGE, OTHER }

	// ---------------------------------------- presence & positioning ----------------------------------------

	/** Whether they have something under them to be caught against: on the ground, or in a known roll with
	 *  barely any vertical speed and blocks just under their feet. */
	public boolean supportedForCatch() {
		if (!airborne) return true;
		if (entity == null || action != Action.ROLL || !knownRollTiming()
				|| Math.abs(entity.m_20184_().f_82480_) > 0.12) return false;
		AABB box = entity.m_20191_();
		// The probe is a slab 0.125 blocks deep just under their feet, pulled in 0.01 on each side
		// so a wall they touch does not count as footing.
		return entity.m_9236_().m_186434_(entity, new AABB(box.f_82288_ + 0.01D, box.f_82289_ - 0.125D, box.f_82290_ + 0.01D,
				box.f_82291_ - 0.01D, box.f_82289_, box.f_82293_ - 0.01D)).iterator().hasNext();
	}

	/** The entity as we found them, or {@code null} if it is gone. */
	public LivingEntity entity;
	/** Their entity patch (animator, skills, state), or {@code null}. */
	@Nullable
	public LivingEntityPatch<?> patch;

	public double distance;
	/** Closing speed toward us in blocks per tick; negative means they are backing off. */
	public double closing;
	public boolean sprinting;
	public boolean airborne;
	public boolean healing;
	public boolean guarding;

	// ------------------------------------ resources across a distance ---------------------------------------

	/** Their stamina 0..1 of their own cap, read live; {@code -1} when unreadable. */
	public double stamina = -1.0;
	/** Their stamina in points; {@code -1} when unreadable. */
	public double staminaPoints = -1.0;
	/** Whether they can afford a roll right now. */
	public boolean canAffordRoll = true;

	// ------------------------------------ what we have SEEN them do -----------------------------------------

	public Action action = Action.NONE;
	/** The real animation they are playing, or {@code null}. */
	@Nullable
	public AssetAccessor<? extends StaticAnimation> actionAnimation;
	/** Seconds into {@link #actionAnimation} where we latched this read. */
	public float elapsed;
	/** Their active attack, when {@link #action} is {@link Action#ATTACK}. */
	@Nullable
	public AttackProfile attack;
	/** Whether they struck us in this attack. */
	public boolean attackHitUs;
	/** Whether this attack started while they were airborne. */
	public boolean attackFromAir;
	/** Seconds until they can act again, estimated for stagger/roll; {@code 0} when they are free. */
	public float lockLeft;
	/** Seconds their movement stays locked by their stagger animation. */
	public float movementLockLeft;
	/** How much our distance to them changed over their last roll; positive means the roll opened distance. */
	public double lastRollRangeChange;

	/** Our distance to them when their roll started. */
	private double rollStartRange;

	/** The stagger animation the stagger timings below were read from. */
	private StaticAnimation staggerTimingFor;
	/** Animation time at which their action lock ends. */
	private float staggerActionUntil;
	/** Animation time at which their movement lock ends. */
	private float staggerMovementUntil;
	/** Animation classes whose API threw; rejection is sticky for the session so a broken class costs one throw. */
	private static final Set<Class<?>> failedStateReaders = ConcurrentHashMap.newKeySet();

	/**
	 * Their stagger animation, measured: how long their movement and their action stay locked, read off their
	 * own capability states sampled across the animation at 40 Hz and rounded up one sample.
	 * <p>Clips longer than six seconds, or of a class whose states threw before, keep the whole clip as both locks.
	 */
	private void readStaggerTiming(StaticAnimation animation) {
		// This is recorded before sampling, so a clip that is skipped or throws is not read again
		// on every tick.
		staggerTimingFor = animation;
		float clip = animation.getTransitionTime() + animation.getTotalTime();
		staggerActionUntil = staggerMovementUntil = clip;
		if (animation.getTotalTime() > 6.0F || failedStateReaders.contains(animation.getClass())) return;
		try {
			float action = 0.0F;
			float movement = 0.0F;
			// States are sampled 40 times a second, and a state seen at sample t counts as holding
			// until the next sample. So a last locked sample at t = 11 gives 12 / 40 = 0.3 s.
			for (int t = 0, n = (int) Math.ceil(animation.getTotalTime() * 40.0F); t < n; t++) {
				// The 0.0001 s nudge reads each sample just inside its own time rather than on the
				// boundary.
				float at = t / 40.0F + 0.0001F;
				if (Boolean.TRUE.equals(animation.getState(EntityState.INACTION, patch, at))
						|| Boolean.FALSE.equals(animation.getState(EntityState.CAN_SKILL_EXECUTION, patch, at)))
					action = (t + 1) / 40.0F;
				if (Boolean.TRUE.equals(animation.getState(EntityState.MOVEMENT_LOCKED, patch, at)))
					movement = (t + 1) / 40.0F;
			}
			// Rounding up can overshoot the clip by one sample, so the lock is clamped to the clip
			// and offset by the transition, matching the clip length set above. A 0.5 s clip with
			// a 0.1 s transition and a last action sample ending at 0.525 gives 0.1 + 0.5 = 0.6.
			staggerActionUntil = animation.getTransitionTime() + Math.min(animation.getTotalTime(), action);
			staggerMovementUntil = animation.getTransitionTime() + Math.min(animation.getTotalTime(), movement);
		} catch (RuntimeException | LinkageError e) {
			// An unreadable state table must not take the duel tick down; the whole clip stays as both locks.
			failedStateReaders.add(animation.getClass());
		}
	}

	// ---- their motion as a curve, not a line ----
	/** The tick {@link #read} last ran at; a forecast is valid for that one tick. */
	int readAt = Integer.MIN_VALUE;
	/** Memo of {@link MotionForecast#position} for the current read. */
	final Vec3[] forecastPositions = new Vec3[31];
	/** Velocity sampled alongside the position. */
	final Vec3[] forecastVelocities = new Vec3[31];
	/** Where they stand, {@code t} seconds ahead. */
	public Vec3 positionAt(float t) { return MotionForecast.position(this, t); }
	/** Their body height at {@code t}: during a roll past its transition, the roll's height; once the roll has
	 *  played out, their height in their current pose. */
	public double bodyHeightAt(float t) {
		if (entity == null) return 0.0D;
		double rest = entity.m_20191_().m_82376_();
		if (action != Action.ROLL || actionAnimation == null || !Float.isFinite(t)) return rest;
		StaticAnimation animation = actionAnimation.get();
		float speed;
		try {
			speed = animation.getPlaySpeed(this.patch, animation);
		} catch (RuntimeException | LinkageError unavailable) { return rest; }
		// A zero, negative or non-finite speed gives no usable end, so the rest height is used.
		if (!Float.isFinite(speed) || speed <= 0.0F) return rest;
		float playback = elapsed + Math.max(0.0F, t);
		float transition = animation.getTransitionTime();
		// Only the clip body is scaled by play speed: a transition of 0.1, a total of 0.6 and a
		// speed of 1.2 give an end at 0.6 s.
		float end = transition + animation.getTotalTime() / speed;
		// Once the roll has played out, this uses their height in their current pose rather than
		// the box height at the read.
		if (playback >= end) return entity.m_6972_(entity.m_20089_()).f_20378_;
		return playback > transition ? MobilityBridge.rollHeight(animation, rest) : rest;
	}

	/**
	 * This is the animation age at which their roll protection ends, and is infinite while unread.
	 */
	public float rollProtectionAge() { return elapsed + rollVulnerableIn(); }

	public float rollCatchAge() { return elapsed + rollCatchIn(); }

	// ---------------------------- roll protection, measured from their OWN animation ------------------------

	/** The roll's timing windows, read once per roll. */
	private RollWindows rollWindows = new RollWindows(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	/** Game time when the current roll was read. */
	private long rollObservedAt;
	private float rollObservedAge;
	private float rollObservedProtectionAge = Float.NaN;
	private float rollProtectionElapsed = Float.NaN;
	/** Degrees between the way they rolled and their bearing to us; 0 means they rolled straight at us. */
	public float rollAngle;
	/** Which side of their bearing to us they rolled to: +1 or -1, 0 unread. */
	public int rollSide;

	/**
	 * This is infinite while the roll timing is unread. Otherwise it is the later of two times,
	 * never below 0: 0.05 s after protection ends, or 0.1 s before the earlier of movement ending
	 * and their first response. Example: protection until 0.4 on a clock at 0.2 gives 0.25.
	 * Movement 0.6 at elapsed 0.2 and response 0.7 at response age 0.25 give min(0.4, 0.45) - 0.1
	 * = 0.3. The result is 0.3.
	 */
	public float rollCatchIn() {
		if (!knownRollTiming()) return Float.POSITIVE_INFINITY;
		return Math.max(0, Math.max(rollWindows.protectedUntil() - rollProtectionElapsed + 0.05F,
				Math.min(rollWindows.movement() - elapsed, rollWindows.firstResponse() - rollResponseAge())
				- 0.1F));
	}
	/** Seconds of roll movement left. */
	public float rollMovementLeft() { return Math.max(0.0F, rollWindows.movement() - elapsed); }
	public float rollVulnerableIn() {
		// This is infinite until a roll's protection clock has been read.
		return Float.isFinite(rollProtectionElapsed) ? rollWindows.vulnerableIn(rollProtectionElapsed)
				: Float.POSITIVE_INFINITY;
	}
	private float rollResponseAge() {
		// The response clock is never less than 0.05 s past the protection clock, the same margin
		// rollCatchIn adds after protection.
		return Float.isFinite(rollProtectionElapsed) ? Math.max(elapsed, rollProtectionElapsed + 0.05F) : elapsed;
	}
	public float rollActionIn() { return rollWindows.responseIn(rollResponseAge()); }
	/** Whether their roll's timing has been read. */
	public boolean knownRollTiming() { return rollWindows.firstResponse() > 0.0F && Float.isFinite(rollProtectionElapsed); }
	/** Whether a contact {@code contact} seconds ahead lands after their protection ends and before they can act. */
	public boolean rollCatchFits(float contact) {
		// This allows 1 ms of slack at the start of the window and keeps a 25 ms margin before
		// they can act again.
		return knownRollTiming()
				&& contact >= rollVulnerableIn() - 0.001F
				&& contact <= rollActionIn() - 0.025F;
	}

	private void readRollTiming(StaticAnimation animation) {
		// Elapsed and the protection clock advance from this game time for the rest of the roll.
		this.rollObservedAt = this.entity.m_9236_().m_46467_();
		this.rollObservedAge = MobilityBridge.observedAge(this.patch, animation);
		this.rollObservedProtectionAge = MobilityBridge.protectionAge(this.patch, animation);
		RollWindows profile = MobilityBridge.profile(animation);
		// Without a readable profile, fall back to windows that end with the animation's playback.
		if (profile != null) {
			rollWindows = profile;
			return;
		}
		float speed = MobilityBridge.playbackSpeed(this.patch, animation);
		float end = animation.getTransitionTime() + animation.getTotalTime() / speed;
		rollWindows = new RollWindows(end, 0.0F, end, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	// -------------------------------------- stamps of what they did ----------------------------------------

	public int actionStartedAt = NEVER;
	public int attackStartedAt = NEVER;
	/** When their last attack ended. */
	public int attackEndedAt = NEVER;
	public int rollStartedAt = NEVER;
	/** When their last roll ended. */
	public int rollEndedAt = NEVER;
	/** When their last stagger started. */
	public int staggerStartedAt = NEVER;
	public int staggerEndedAt = NEVER;
	/** When an attack of theirs passed its contact without hitting us. */
	public int whiffAt = NEVER;
	/** The attack that whiffed. */
	@Nullable
	public AttackProfile whiffed;
	/** When they started drinking. */
	public int healStartedAt = NEVER;
	/** When they left the ground — the tell of a jump. */
	public int jumpedAt = NEVER;
	/** When we last landed a blow on them. */
	public int tookHitAt = NEVER;

	private float lastElapsed;
	private Vec3 rollStart = Vec3.f_82478_;
	private boolean wasAirborne;
	private boolean wasHealing;
	private boolean contactPassed;
	/** The real animation seen at the last read. */
	@Nullable
	private AssetAccessor<? extends StaticAnimation> lastReal;

	/** Refresh everything from the target; airborne/healing edges stamp their moments. */
	public void read(LivingEntity self, LivingEntity target, int tick) {
		this.readAt = tick;
		this.entity = target;
		// The forecast memo belongs to a single read and is cleared with each one.
		Arrays.fill(this.forecastPositions, null);
		this.patch = EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class);
		this.distance = self.m_20270_(target);

		Vec3 toUs = self.m_20182_().m_82546_(target.m_20182_());
		Vec3 back = new Vec3(toUs.f_82479_, 0.0D, toUs.f_82481_);
		// This is movement since last tick's position, in blocks per tick.
		Vec3 vel = target.m_20182_().m_82492_(target.f_19854_, target.f_19855_, target.f_19856_);
		// This is their horizontal velocity projected on the unit direction toward us. When they
		// are under 0.001 blocks apart horizontally there is no direction, so it is 0.
		this.closing = back.m_82556_() < 1.0E-6 ? 0.0D
				: new Vec3(vel.f_82479_, 0.0D, vel.f_82481_).m_82526_(back.m_82541_());
		this.sprinting = target.m_20142_();

		// Being in water is never counted as airborne.
		boolean air = !target.m_20096_() && !target.m_20069_();
		// Only the edge of leaving the ground with upward speed over 0.05 blocks per tick is
		// stamped, so stepping off a ledge is not a jump.
		if (air && !this.wasAirborne && vel.f_82480_ > 0.05D) this.jumpedAt = tick;
		this.wasAirborne = this.airborne = air;

		UseAnim use = target.m_6117_() ? target.m_21211_().m_41780_() : UseAnim.NONE;
		boolean heal = use == UseAnim.DRINK || use == UseAnim.EAT;
		if (heal && !this.wasHealing) this.healStartedAt = tick;
		this.wasHealing = this.healing = heal;
		this.guarding = target.m_21254_();

		// Their stamina: Epic Fight's own for players, the invader body's for invaders.
		this.stamina = -1.0D;
		this.staminaPoints = -1.0D;
		this.canAffordRoll = true;
		if (this.patch instanceof PlayerPatch<?> pp) {
			float max = pp.getMaxStamina();
			// With no positive cap, both readings stay at -1 and a roll counts as affordable.
			if (max > 0) {
				this.staminaPoints = pp.getStamina();
				this.stamina = pp.getStamina() / max;
				SkillContainer dodge = pp.getSkill(SkillSlots.DODGE);
				float price = dodge != null && dodge.getSkill() != null ? dodge.getSkill().getConsumption()
						: Body.rollCost(); // no dodge skill read: assume the default roll cost
				this.canAffordRoll = pp.getStamina() >= price;
			}
			SkillContainer guard = pp.getSkill(SkillSlots.GUARD);
			// An activated guard skill counts as guarding even without a blocking item in use.
			if (guard != null && guard.isActivated()) this.guarding = true;
		}
		// Invaders keep their stamina on their body.
		if (target instanceof InvaderEntity brother) {
			this.staminaPoints = brother.body().stamina();
			this.stamina = this.staminaPoints / 18.0D;
			this.canAffordRoll = brother.body().canAffordRoll();
		}

		readAction(self, target, tick);
	}

	private void readAction(LivingEntity self, LivingEntity target, int tick) {
		Action previous = this.action;
		// With no patch, nothing is stamped. Clearing lastReal makes the first animation seen
		// afterwards count as a fresh start.
		if (this.patch == null) {
			this.action = Action.NONE;
			this.attack = null;
			this.lastReal = null;
			return;
		}

		AnimationPlayer player = this.patch.getAnimator().getPlayerFor(null);
		AssetAccessor<? extends StaticAnimation> real = player == null || player.isEmpty() ? null : player.getRealAnimation();
		boolean over = player == null || player.isEnd() || real == null;
		StaticAnimation anim = over ? null : real.get();
		float now = over ? 0.0F : AttackTiming.elapsed(player, anim);
		// A different animation, or its time running back by more than 1 ms, counts as the action
		// starting over even when the kind is unchanged.
		boolean rewound = !over && (real != this.lastReal || now + 0.001F < this.lastElapsed);
		this.lastReal = over ? null : real;
		this.lastElapsed = now;

		Action next;
		if (over || anim == null) {
			next = charging() ? Action.CHARGE : Action.NONE;
		} else if (anim instanceof AttackAnimation) {
			next = Action.ATTACK;
		} else if (anim instanceof DodgeAnimation
				|| anim.getClass().getSimpleName().contains("Dodge")) {
			next = Action.ROLL;
		} else if (anim instanceof HitAnimation || anim instanceof LongHitAnimation
				|| anim instanceof KnockdownAnimation || this.patch.getEntityState().hurt()) {
			next = Action.STAGGER;
		} else if (charging()) {
			next = Action.CHARGE;
		} else {
			next = this.patch.getEntityState().inaction() ? Action.OTHER : Action.NONE;
		}
		// Timings are re-read only for a new stagger clip or a restart of the same one.
		if (next == Action.STAGGER && (rewound || staggerTimingFor != anim)) readStaggerTiming(anim);
		// Once past the measured action lock, and neither hurt nor in action, a stagger clip still
		// playing out no longer holds them.
		if (next == Action.STAGGER && now >= staggerActionUntil
				&& !this.patch.getEntityState().hurt() && !this.patch.getEntityState().inaction()) next = Action.NONE;
		// This is zero unless the clip playing now is the one the stagger timings were read from.
		movementLockLeft = anim != null && anim == staggerTimingFor ? Math.max(0.0F, staggerMovementUntil - now) : 0.0F;

		// Ends first, so a restarted action closes the previous one before the new one is stamped.
		if (previous == Action.ATTACK && (next != Action.ATTACK || rewound)) this.attackEndedAt = tick;
		if (previous == Action.ROLL && (next != Action.ROLL || rewound)) {
			this.rollEndedAt = tick;
			// This is positive when the roll left them farther from us than at its start.
			this.lastRollRangeChange = self.m_20270_(target) - rollStartRange;
		}
		// Unlike attacks and rolls, a restarted stagger stamps no end.
		if (previous == Action.STAGGER && next != Action.STAGGER) this.staggerEndedAt = tick;
		this.action = next;
		this.actionAnimation = over ? null : real;
		this.elapsed = now;
		// This reads as rewound || (changed && not NONE). Going idle never stamps a start, while a
		// restart of the same action does.
		if (rewound || next != previous && next != Action.NONE) {
			this.actionStartedAt = tick;
			switch (next) {
				// The per-attack flags start fresh, and whether the attack came from the air is
				// fixed at its start.
				case ATTACK -> { this.attackStartedAt = tick; this.attackHitUs = false; this.contactPassed = false; this.attackFromAir = this.airborne; }
				case ROLL -> { this.rollStartedAt = tick; this.rollStart = target.m_20182_(); this.rollStartRange = self.m_20270_(target); readRollTiming(anim); }
				case STAGGER -> this.staggerStartedAt = tick;
				default -> { }
			}
		}

		// During a roll, their clocks run from what was read when the roll began, advanced by game time since.
		if (next == Action.ROLL) {
			// Game time is in ticks, 20 to the second. An age of 0.1 s observed 6 ticks ago gives
			// an elapsed of 0.4 s. The clamp keeps a game clock moved backwards from shrinking the
			// ages.
			float observedSince = Math.max(0L, this.entity.m_9236_().m_46467_() - rollObservedAt) / 20.0F;
			this.elapsed = rollObservedAge + observedSince;
			this.rollProtectionElapsed = rollObservedProtectionAge + observedSince;
		}

		this.attack = next == Action.ATTACK && anim instanceof AttackAnimation attackAnim
				? AttackProfile.of(attackAnim, this.patch) : null;

		// Contact that passed and never landed on us is a whiff.
		if (this.attack != null && !this.contactPassed && this.elapsed > this.attack.contactEnd) {
			this.contactPassed = true;
			if (!this.attackHitUs) { this.whiffAt = tick; this.whiffed = this.attack; }
		}

		// Seconds until they can act again, for staggers and rolls.
		this.lockLeft = 0.0F;
		if (!over && (next == Action.STAGGER || next == Action.ROLL)) {
			// A roll counts down to its first response, a stagger to its measured action lock.
			this.lockLeft = Math.max(0.0F, (next == Action.STAGGER ? staggerActionUntil : rollWindows.firstResponse()) - this.elapsed);
		}

		// Which way they rolled relative to their bearing to us — their displacement since the roll's start
		// against our bearing from that start, measured only once they have really moved.
		if (next == Action.ROLL) {
			Vec3 diff = target.m_20182_().m_82546_(this.rollStart);
			Vec3 ours = self.m_20182_().m_82546_(this.rollStart);
			// The angle is measured only after they have moved 0.2 blocks (0.04 squared) and while
			// we stand more than 0.01 blocks from where the roll began.
			if (diff.m_165925_() > 0.04D && ours.m_165925_() > 0.0001D) {
				double angle = Math.atan2(diff.f_82481_, diff.f_82479_) - Math.atan2(ours.f_82481_, ours.f_82479_);
				// The difference is wrapped into -180..180, so its sign gives the side. Their
				// heading at 100 degrees against our bearing at 10 gives 90, side +1.
				float deg = (float) Mth.m_14175_(Math.toDegrees(angle));
				this.rollAngle = Math.abs(deg);
				this.rollSide = deg >= 0 ? 1 : -1;
			}
		}
	}

	private boolean charging() {
		return this.patch instanceof PlayerPatch<?> pp && pp.isHoldingAny();
	}

	// ---------------------------------------- readings the intent sets ------------------------------------------

	public void markHitByUs(int tick) { this.tookHitAt = tick; }
	public void markTheyHitUs() { this.attackHitUs = true; }

	// ---------------------------------- derived answers the windows hang on -------------------------------------

	/** Seconds until THEIR next hitbox turns on. */
	public float timeToContact() {
		if (this.attack == null) return Float.POSITIVE_INFINITY;
		float open = this.attack.nextOpen(this.elapsed);
		// A negative nextOpen means no hitbox opens later in this attack.
		return open < 0.0F ? Float.POSITIVE_INFINITY : open - this.elapsed;
	}

	/** Seconds until their current attack's last hitbox goes dark. */
	public float timeToSafe() {
		return this.attack == null ? 0.0F : Math.max(0.0F, this.attack.contactEnd - this.elapsed);
	}

	/** Seconds until they can act again after their current action. */
	public float timeToActionable() {
		return switch (this.action) {
			case ATTACK -> this.attack == null ? 0.0F : Math.max(0.0F, this.attack.actionable - this.elapsed);
			case ROLL, STAGGER -> this.lockLeft;
			default -> 0.0F;
		};
	}

	/** Whether the stamp {@code at} lies within the last {@code ticks} ticks up to {@code tick}. */
	public static boolean since(int at, int tick, int ticks) {
		// NEVER and stamps later than tick never match, and both ends are inclusive: at 100, tick
		// 105 and ticks 5 give true.
		return at != NEVER && tick >= at && tick - at <= ticks;
	}

	/** Clears what we saw of them, for a different or reloaded opponent. */
	public void forget() {
		this.rollAngle = 0.0F;
		this.rollSide = 0;
		this.action = Action.NONE;
		this.attack = null;
		this.lastReal = null;
		this.actionStartedAt = NEVER;
		this.attackStartedAt = NEVER;
		this.attackEndedAt = NEVER;
		this.rollStartedAt = NEVER;
		this.rollEndedAt = NEVER;
		// The roll windows are kept, but with these NaN, knownRollTiming stays false until the
		// next roll is read.
		this.rollProtectionElapsed = Float.NaN;
		this.rollObservedProtectionAge = Float.NaN;
		this.staggerTimingFor = null;
		this.movementLockLeft = 0.0F;
		this.lastRollRangeChange = 0.0D;
		this.staggerStartedAt = NEVER;
		this.staggerEndedAt = NEVER;
		this.whiffAt = NEVER;
		this.whiffed = null;
		this.healStartedAt = NEVER;
		this.jumpedAt = NEVER;
		this.tookHitAt = NEVER;
	}
}
