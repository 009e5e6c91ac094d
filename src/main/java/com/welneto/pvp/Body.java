package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.entity.InvaderMoveControl;
import com.welneto.invader.Arms;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.AnimationVariables;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.registry.entries.EpicFightSkills;
import yesman.epicfight.registry.entries.EpicFightSynchedAnimationVariableKeys;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.common.ComboAttacks;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The fighter's body. Plays moves, keeps the combo, charge and roll clocks,
 * and enforces stamina, the air rules and the edges.
 *
 * <p>The brain picks the moves; Body can refuse a request when its own rules
 * (stamina, air moves, jump edge, chain window) do not allow it.
 */
public final class Body {

	/** A tick far enough in the past that any clock set to it has long expired. */
	public static final int NEVER = Integer.MIN_VALUE / 2;
	/** Ticks after a roll in which a first light becomes the crouch attack. */
	public static final int POST_DODGE_WINDOW = 20;
	/** Ticks after a released heavy in which the second heavy may follow. */
	public static final int SECOND_HEAVY_WINDOW = 35;
	/** Full stamina. */
	public static final float MAX_STAMINA = 18f;
	/** Costs used when EpicFight's own skill data cannot be read. */
	private static final float BASIC_FALLBACK = 0.5f;
	private static final float DASH_AIR_FALLBACK = 1.0f;
	private static final float ROLL_FALLBACK = 1.5f;
	/** Stamina of a running or air heavy, before the powerstance multiplier. */
	private static final float INSTANT_HEAVY_COST = 4.0f;
	/** Stamina needed to start charging a heavy, before the powerstance multiplier. */
	private static final float CHARGE_MIN_STAMINA = 3.0f;
	/**
	 * How much of the end of the feet hold inStayAfterRecovery reports.
	 */
	private static final int STAY_AFTER_RECOVERY_TICKS = 0;

	@Nullable
	public LivingEntityPatch<?> patch() {
		return EpicFightCapabilities.getEntityPatch(self, LivingEntityPatch.class);
	}

	public InvaderEntity self() {
		return self;
	}
	// ==================================================================
	// STATE
	// ==================================================================

	public final InvaderJump jump = new InvaderJump();

	public final Guard guard;
	/** Position in the light combo. */
	private int counter;
	/** When control came back after the last move; drives the combo grace clock. */
	private int controlBackAt = NEVER;
	private int lastRollAt = NEVER;
	/** Until this tick an attack may not cut into the roll. */
	private int rollAttackUntil = NEVER;
	private int rollSecondaryUntil = NEVER;
	private int walkDodgeUntil = NEVER;
	private int walkJumpUntil = NEVER;
	private int heavyWindowUntil = NEVER;
	private int crouchUntil = NEVER;
	/** When the clip of a cut attack tail would have ended. */
	private int tailEndAt = NEVER;
	private int untouchableUntil = NEVER;
	/** Until this tick the feet stay planted after a swing. */
	private int feetHoldUntil = NEVER;

	/** The move being swung. */
	@Nullable
	private Move current;
	private int currentAt = NEVER;
	/** Whether the current move has landed a hit. */
	private boolean currentLanded;
	/** Last clip time read for the current move. */
	private float currentElapsed;
	/** One OVER log line per move. */
	private boolean overNoted;
	/** The heavy being charged. */
	@Nullable
	private Move charging;
	private int chargeAt;
	/**
	 * Planned hold in ticks, two more than the charge ticks it buys. update releases the charge
	 * once its age reaches this.
	 */
	private int chargeHold;

	private float stamina = MAX_STAMINA;
	/**
	 * Ticks of regen delay still to run. It counts down only while she is free.
	 */
	private int staminaAwait;
	/** The attack cooldown: regen is held until it clears. */
	private int attackReadyAt = NEVER;
	private int lastStaggeredAt = NEVER;

	/** Cached per held item and offhand state. */
	@Nullable
	private Item windowItem;

	private PoiseBridge.Window window = PoiseBridge.Window.NONE;
	private boolean windowOffhandEmpty;
	/** Clip tick on the previous update, for crossing the window onset. */
	private int prevClipTick = -1;
	@Nullable
	private Vec3 rollFrom;
	/** Measurement aid: speed and navigation state at roll time. */
	private String rollNote = "";

	private boolean inSwingWindow;
	private int leftCounter;
	private int leftStartedAt = NEVER;
	private Item leftItem;
	private UUID rightHitTarget;
	private int rightHitAt = NEVER;

	/** Records a main-hand hit on {@code target}. */
	public void rightHandHit(Entity target, int now) {
		rightHitTarget = target.getUUID();
		rightHitAt = now;
	}

	/**
	 * Did this move's main-hand hit on {@code target} cause the stagger at
	 * {@code staggerAt} (within two ticks)?
	 */
	public boolean causedRightStagger(LivingEntity target, int staggerAt) {
		// The hit must come no earlier than the current move started, so a hit from an earlier
		// move never counts. The long arithmetic keeps the subtraction from overflowing when
		// either tick is NEVER.
		return target.getUUID().equals(rightHitTarget) && rightHitAt >= currentAt
				&& Math.abs((long) staggerAt - (long) rightHitAt) <= 2;
	}

	/**
	 * The offhand move she would press now. Offhand combo progress resets when
	 * the offhand item changes or after 60 ticks without an offhand swing.
	 */
	@Nullable
	public Move nextLeft(int now) {
		Item now_item = self.getOffhandItem().getItem();
		// leftItem starts null, so the first call always resets. The long cast keeps now - NEVER
		// from overflowing.
		if (now_item != leftItem || now - (long) leftStartedAt > 60) {
			leftCounter = 0;
		}
		leftItem = now_item;
		LivingEntityPatch<?> lp = patch();
		return lp == null ? null : Kit.left(lp, leftCounter);
	}

	public boolean leftOpen() {
		return chainOpen()
				&& !MobilityBridge.secondaryAttackBlocked(patch())
				&& !guard.lockedOut(self.tickCount) && self.grounded();
	}

	/** Swing the offhand, if the chain is open and the stamina is there. */
	@Nullable
	public Move left(int now) {
		Move move = nextLeft(now);
		// nextLeft runs first, so the reset for idling or an item change applies even when the
		// swing is refused.
		if (move == null || !leftOpen() || !spend(lightCost(false, false), "left")) {
			return null;
		}
		guard.lower();
		self.setSprinting(false);
		play(patch(), move, now);
		String weapon = Arms.classId(self.getOffhandItem());
		boolean sequential = "straight_sword".equals(weapon);
		// Straight swords run 0, 1, 2, 1, 2, and so on: after index 2 the chain goes back to 1,
		// not 0. Other offhand weapons cycle through 0 to 4 and then wrap.
		int next = sequential && move.index == 2 ? 1 : (move.index + 1)
				% (sequential ? 3 : 5);
		leftCounter = next;
		leftStartedAt = now;
		self.tally().count("attack.offhand." + (sequential ? "sword" : "katana"));
		return move;
	}

	private final CrowdSteering crowd = new CrowdSteering();
	private float moveForward;
	private float moveRight;
	private Pace pace = Pace.STILL;

	public Body(InvaderEntity self) {
		this.self = self;
		this.guard = new Guard(self);
	}

	/** The fighter this body drives. */
	private final InvaderEntity self;
	private Kit selectedBase;
	private Kit selectedKit;

	public enum Pace { STILL, WALK, SPRINT }

	/** Earliest tick at which the attack kit may be chosen again. */
	private int chooseKitAt = Integer.MIN_VALUE;

	public void chooseHeavyDualKit(int now, boolean forceMixed) {
		LivingEntityPatch<?> lp = patch();
		// Kits change only between combos: no combo count, no current move, no action, no jump and
		// not in the air.
		if (lp == null || now < chooseKitAt || counter != 0 || current != null
				|| inAction() || jump.active() || !self.grounded()) {
			return;
		}
		Kit base = Kit.of(lp);
		Kit variant = Kit.oneHandAlternative(lp);
		selectedBase = base;
		// When a one-hand alternative is offered, it is taken 65% of the time, or always when
		// forceMixed is set.
		selectedKit = variant != null && (forceMixed
				|| self.getRandom().nextFloat() < 0.65f) ? variant : base;
		chooseKitAt = now + 40;
	}

	public List<Kit> catchKits() {
		Kit current = kit();
		if (!canChangeAttackKit()) {
			return List.of(current);
		}
		Kit base = Kit.of(patch());
		Kit variant = Kit.oneHandAlternative(patch());
		return variant == null ? List.of(current) : List.of(base, variant);
	}

	private boolean canChangeAttackKit() {
		return patch() != null && counter == 0 && current == null
				&& !inAction() && !jump.active() && self.grounded();
	}

	/** Switch to {@code kit} for a catch, if it is one of the kits on offer now. */
	public boolean selectCatchKit(Kit kit, int now) {
		// Keeping the current kit always succeeds, even when a change would be refused.
		if (kit == kit()) {
			return true;
		}
		if (!canChangeAttackKit() || !catchKits().contains(kit)) {
			return false;
		}
		selectedBase = Kit.of(patch());
		selectedKit = kit;
		chooseKitAt = now + 40;
		self.tally().count("roll.catch.selected_kit." + kit.grip.name().toLowerCase(Locale.ROOT));
		return true;
	}

	public Kit kit() {
		LivingEntityPatch<?> lp = patch();
		if (lp == null) {
			return null;
		}
		Kit base = Kit.of(lp);
		// The chosen kit holds only while the base kit is still the one it was chosen against. A
		// weapon change goes back to the base.
		return base == selectedBase && selectedKit != null ? selectedKit : base;
	}

	public boolean inAction() {
		LivingEntityPatch<?> lp = patch();
		return charging != null || (lp != null && lp.getEntityState().inaction());
	}

	public boolean chainOpen() {
		LivingEntityPatch<?> lp = patch();
		return charging == null && lp != null && !rollAttackLocked()
				&& !recoveringKnockdown()
				&& Boolean.TRUE.equals(lp.getEntityState().getState(EfCompat.CHAIN_OPEN));
	}

	public boolean skillOpen() {
		LivingEntityPatch<?> lp = patch();
		return charging == null && lp != null && lp.getEntityState().canUseSkill();
	}

	private boolean rollAttackLocked() {
		return self.tickCount < rollAttackUntil
				|| MobilityBridge.attackBlocked(patch());
	}

	/** May an ordinary attack cut into the current action? */
	public boolean attackSkillOpen() {
		// Inside a roll, only when the roll allows an attack to cancel it.
		return skillOpen() && !rollAttackLocked() && !recoveringKnockdown()
				&& (!inRoll() || MobilityBridge.canLeaveRoll(
				patch(), MobilityBridge.Cancel.ATTACK));
	}

	/** May a weapon art start now? */
	public boolean artSkillOpen() {
		return skillOpen() && !recoveringKnockdown()
				&& self.tickCount >= rollSecondaryUntil
				&& !MobilityBridge.secondaryAttackBlocked(patch())
				&& (!inRoll() || MobilityBridge.canLeaveRoll(
				patch(), MobilityBridge.Cancel.SECONDARY_ATTACK));
	}

	public boolean recoveringKnockdown() {
		return MobilityBridge.recoveringKnockdown(patch());
	}

	public boolean rollReady() {
		LivingEntityPatch<?> lp = patch();
		return lp != null && self.grounded() && !self.isInWater() && !self.isInLava()
				&& skillOpen() && !staggered() && self.tickCount >= walkDodgeUntil
				&& !MobilityBridge.dodgeBlocked(lp)
				&& !MobilityBridge.knockdownRollBlocked(lp)
				&& (!inRoll() || MobilityBridge.canLeaveRoll(
				lp, MobilityBridge.Cancel.REPEAT));
	}

	public boolean canJumpNow() {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || !self.grounded() || jump.active() || charging != null
				|| staggered() || self.isInWater() || self.isInLava()
				|| self.onClimbable() || self.isPassenger()
				|| self.tickCount < walkJumpUntil) {
			return false;
		}
		Boolean configured = MobilityBridge.jumpAllowed(lp);
		if (Boolean.FALSE.equals(configured)) {
			return false;
		}
		if (inRoll()) {
			return MobilityBridge.canLeaveRoll(
					lp, MobilityBridge.Cancel.JUMP);
		}
		// When MobilityBridge gives no explicit jump rule, a movement lock forbids the jump unless
		// the chain is open.
		if (configured == null
				&& lp.getEntityState().movementLocked() && !chainOpen()) {
			return false;
		}
		// Otherwise she may jump when not in an action, or while in an attack tail.
		return !lp.getEntityState().inaction() || inAttackTail();
	}

	/** May the feet be driven now? */
	public boolean canMove() {
		LivingEntityPatch<?> lp = patch();
		return charging == null && lp != null && !lp.getEntityState().movementLocked()
				&& !plantedAfterSwing();
	}

	/** Are the feet still held after a swing? */
	public boolean plantedAfterSwing() {
		return self.tickCount < feetHoldUntil;
	}

	/** The last {@link #STAY_AFTER_RECOVERY_TICKS} ticks of the post-swing feet hold. */
	public boolean inStayAfterRecovery() {
		// The span is the last STAY_AFTER_RECOVERY_TICKS ticks before feetHoldUntil; when that
		// count is zero, no tick falls inside it.
		return self.tickCount >= feetHoldUntil - STAY_AFTER_RECOVERY_TICKS
				&& self.tickCount < feetHoldUntil;
	}

	/** Charging, no patch, or EpicFight holding the feet. */
	public boolean feetLocked() {
		LivingEntityPatch<?> lp = patch();
		return charging != null || lp == null || lp.getEntityState().movementLocked();
	}

	public boolean canRaiseGuard() {
		LivingEntityPatch<?> lp = patch();
		return lp != null && charging == null && self.grounded() && (!lp.getEntityState().inaction()
				|| inAttackTail() || MobilityBridge.canLeaveRoll(lp, MobilityBridge.Cancel.GUARD))
				&& Guard.canGuard(lp);
	}

	/** Is an attack clip still playing while the chain is already open? */
	public boolean inAttackTail() {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || charging != null || !chainOpen()
				|| !lp.getEntityState().inaction()) {
			return false;
		}
		AnimationPlayer player = lp.getAnimator().getPlayerFor(null);
		return player != null && !player.isEmpty() && !player.isEnd()
				&& player.getRealAnimation() != null
				&& player.getRealAnimation().get() instanceof AttackAnimation;
	}

	/** Stop the attack tail so the next action can take over. */
	private void cutTail(LivingEntityPatch<?> lp, String cause, boolean feetFree) {
		if (!inAttackTail()) {
			return;
		}
		AnimationPlayer player = lp.getAnimator().getPlayerFor(null);
		noteTail(cause);
		over(cause);
		if (feetFree && player.getRealAnimation().get() instanceof AttackAnimation anim) {
			// Time left in the clip, in seconds, rounded up to whole ticks; for example 0.31 s
			// gives 7 ticks. It has to be read before stopPlaying below, because elapsed reads the
			// playing clip.
			float left = anim.getTransitionTime() + anim.getTotalTime() - elapsed();
			tailEndAt = self.tickCount + Math.max(0, Mth.ceil(left * 20.0f));
		}
		// A tail cut for walking keeps the dodge and the jump locked for what remains of the
		// attack delay, as MobilityBridge reports it for each.
		if (feetFree) {
			walkDodgeUntil = self.tickCount
					+ MobilityBridge.remainingAttackDelay(lp, 3);
			walkJumpUntil = self.tickCount
					+ MobilityBridge.remainingAttackDelay(lp, 5);
		}
		// Stop the clip first, then refresh the entity state so later checks in this tick see her
		// free. The move is cleared last.
		lp.stopPlaying(player.getRealAnimation());
		lp.updateEntityState();
		current = null;
	}

	// ==================================================================
	// OBSERVATION
	// ==================================================================

	private void over(String how) {
		if (!DuelGoal.forceLog || current == null || overNoted) {
			return;
		}
		overNoted = true;
		AttackAnimation anim = (AttackAnimation) current.animation.get();
		float at = swinging() ? elapsed() : currentElapsed;
		BksInvaders.LOGGER.info("[duel {}] OVER {} by {} at {} of {}s (feet free {})",
				self.getId(), current.name(), how,
				String.format(Locale.ROOT, "%.2f", at),
				String.format(Locale.ROOT, "%.2f", anim.getTransitionTime() + anim.getTotalTime()),
				String.format(Locale.ROOT, "%.2f", current.profile.moveFree));
	}

	/** Is the current move past its last contact? */
	private boolean pastLastHit() {
		return current != null && swinging() && elapsed() > current.profile.contactEnd;
	}

	/** Logs where in the playing attack clip a tail was cut. */
	private void noteTail(String what) {
		if (!DuelGoal.forceLog) {
			return;
		}
		LivingEntityPatch<?> lp = patch();
		AnimationPlayer player = lp == null ? null : lp.getAnimator().getPlayerFor(null);
		if (player == null || player.isEmpty() || player.isEnd()
				|| player.getRealAnimation() == null
				|| !(player.getRealAnimation().get() instanceof AttackAnimation anim)) {
			return;
		}
		BksInvaders.LOGGER.info("[duel {}] TAIL {} at {} of {}s ({}, chain {} feet free {})",
				self.getId(), what,
				String.format(Locale.ROOT, "%.2f", elapsed()),
				String.format(Locale.ROOT, "%.2f", anim.getTransitionTime() + anim.getTotalTime()),
				current == null ? "?" : current.name(),
				current == null ? "?" : String.format(Locale.ROOT, "%.2f", current.profile.chain),
				current == null ? "?" : String.format(Locale.ROOT, "%.2f", current.profile.moveFree));
	}

	/** Is she in EpicFight's hurt state? */
	public boolean staggered() {
		LivingEntityPatch<?> lp = patch();
		return lp != null && lp.getEntityState().hurt();
	}

	public boolean charging() {
		return charging != null;
	}

	public int counter() {
		return counter;
	}

	public float stamina() {
		return stamina;
	}

	/** Inside the post-roll window, when a first light becomes the crouch attack. */
	public boolean inPostDodgeWindow(int now) {
		// Inclusive, ticks 0 to 20 after the roll. The NEVER test keeps a body that never rolled
		// out of the window.
		return lastRollAt != NEVER && now - lastRollAt >= 0 && now - lastRollAt <= POST_DODGE_WINDOW;
	}

	public int lastRollAt() {
		return lastRollAt;
	}

	/** May the second heavy follow now? */
	public boolean secondHeavyOpen(int now) {
		// Inclusive; a window at NEVER is closed.
		return now <= heavyWindowUntil;
	}

	@Nullable
	public Move current() {
		return current;
	}

	public int currentAt() {
		return currentAt;
	}

	public boolean currentLanded() {
		return currentLanded;
	}

	public float elapsed() {
		LivingEntityPatch<?> lp = patch();
		if (lp == null) {
			return 0f;
		}
		AnimationPlayer player = lp.getAnimator().getPlayerFor(null);
		if (player == null || player.isEmpty() || player.isEnd()) {
			return 0f;
		}
		DynamicAnimation sAnimation = (DynamicAnimation) player.getAnimation().get();
		AssetAccessor<? extends StaticAnimation> asset = player.getRealAnimation();
		return AttackTiming.elapsed(player, (StaticAnimation) asset.get());
	}

	/** Is the current move really what is playing? */
	public boolean swinging() {
		LivingEntityPatch<?> lp = patch();
		if (current == null || lp == null) {
			return false;
		}
		AnimationPlayer player = lp.getAnimator().getPlayerFor(null);
		return player != null && !player.isEnd() && player.getRealAnimation() != null
				&& player.getRealAnimation().get() == current.animation.get();
	}

	private int updatedAt = NEVER;
	private int movedAt = NEVER;

	/**
	 * Advance the move, chain, charge, stamina and swing-window clocks; runs
	 * once per tick from whichever caller asks first.
	 */
	public void update(int now) {
		LivingEntityPatch<?> lp = patch();
		// update is reached from physics and from other callers. updatedAt makes every call after
		// the first in a tick do nothing.
		if (lp == null || updatedAt == now) {
			return;
		}
		updatedAt = now;
		// The move is no longer what plays. A stagger resets the combo. Otherwise the move counts
		// as run out if its last read time was within 0.1 s of the clip's end.
		if (current != null && !swinging()) {
			if (staggered()) {
				counter = 0;
				over("a hit");
			} else {
				AttackAnimation anim = (AttackAnimation) current.animation.get();
				// currentElapsed comes from the previous tick, because the clip can no longer be
				// read.
				over(currentElapsed >= anim.getTransitionTime() + anim.getTotalTime() - 0.1f
						? "ran out" : "interrupted");
			}
			current = null;
		}
		if (current != null) {
			currentElapsed = elapsed();
		}
		// A stagger wipes the roll, walk, feet and combo clocks. It also drops any charge without
		// releasing it, so that charge costs no stamina.
		if (staggered()) {
			lastStaggeredAt = now;
			rollSecondaryUntil = NEVER;
			rollAttackUntil = NEVER;
			walkJumpUntil = NEVER;
			walkDodgeUntil = NEVER;
			counter = 0;
			feetHoldUntil = NEVER;
			if (charging != null) {
				charging = null;
			}
			if (jump.windingUp()) {
				jump.cancel();
			}
		}
		// The combo counter lapses once control has been back longer than the grace.
		boolean chainOpen = chainOpen();
		boolean free = chainOpen && !lp.getEntityState().inaction();
		if (!free) {
			controlBackAt = NEVER;
		} else if (controlBackAt == NEVER) {
			// The grace clock starts no earlier than when a cut tail's clip would have ended, so
			// cutting a tail never shortens the combo grace.
			controlBackAt = Math.max(now, tailEndAt);
		} else if (counter > 0 && now - controlBackAt > ErBridge.comboGraceTicks()) {
			self.tally().count("chain.combo_clock_ran_out_after." + ("auto" + counter));
			counter = 0;
		}
		if (charging != null && now - chargeAt >= chargeHold) {
			release(lp, now);
		}
		if (rollFrom != null && now - lastRollAt == 16) {
			BksInvaders.LOGGER.info("[duel {}] ROLL {} blocks ({})", self.getId(),
					String.format(Locale.ROOT, "%.2f", self.position().subtract(rollFrom).horizontalDistance()),
					rollNote);
			rollFrom = null;
		}
		if (crouchUntil != NEVER && now >= crouchUntil) {
			standUp();
		}

		guard.tick(now, staggered());

		// Regen waits for the attack cooldown and for the guard's hold.
		boolean regenBlocked = now < attackReadyAt || guard.regenHeld(now);
		// On the first tick that both the cooldown and the guard hold are clear, the regen delay
		// is also zeroed, so regen begins at once once an attack cooldown ends.
		if (!regenBlocked && attackReadyAt != NEVER) {
			attackReadyAt = NEVER;
			staminaAwait = 0;
		}
		// The regen delay only counts down while she is free and past any cut tail.
		if (!regenBlocked && staminaAwait > 0) {
			if (!lp.getEntityState().inaction() && now >= tailEndAt) {
				staminaAwait--;
			}
		}
		if (!regenBlocked && staminaAwait <= 0 && stamina < MAX_STAMINA) {
			double regen = PoiseRules.staminaRegenPerTick()
					* (guard.up() ? Math.min(1.0, PoiseRules.guardRegenMultiplier()) : 1.0);
			stamina = (float) Math.min(MAX_STAMINA, stamina + regen);
		}
		// The swing window of the hand that swings, refreshed when the held items change.
		ItemStack held = current != null && current.offhand()
				? self.getOffhandItem() : self.getMainHandItem();
		Item heldItem = held.getItem();
		boolean offEmpty = self.getOffhandItem().isEmpty();
		// windowFor runs only when the held item or the offhand's emptiness changes.
		if (heldItem != windowItem || offEmpty != windowOffhandEmpty) {
			windowItem = heldItem;
			windowOffhandEmpty = offEmpty;
			window = PoiseBridge.windowFor(held, offEmpty);
		}
		int clipTick = -1;
		AnimationPlayer playing = lp.getAnimator().getPlayerFor(null);
		if (playing != null && !playing.isEmpty() && !playing.isEnd()
				&& !((DynamicAnimation) playing.getAnimation().get()).isLinkAnimation()
				&& playing.getRealAnimation().get() instanceof AttackAnimation) {
			// Clip time in whole ticks, truncated; for example 0.47 s gives 9. It stays -1 when
			// there is no attack clip or a link animation is playing.
			clipTick = (int) (playing.getElapsedTime() * 20f);
		}
		// A clip that restarted begins its window afresh.
		if (clipTick < prevClipTick) {
			// With -1 the restarted clip can cross its window onset again.
			prevClipTick = -1;
		}

		PoiseBridge.tickSwing(self, window, prevClipTick, clipTick);
		PoiseBridge.playerHands(self, self.getOffhandItem().isEmpty(), kit().grip == Grip.POWERSTANCE);
		PoiseBridge.basePoise(self, self.poiseBase());

		// The window covers clip ticks from delay up to, but not including, delay + duration. A
		// zero duration means no window at all.
		inSwingWindow = clipTick >= 0 && window.duration() > 0
				&& clipTick >= window.delay()
				&& clipTick < window.delay() + window.duration();
		prevClipTick = clipTick;
	}

	/** The swung move's stagger window. */
	public PoiseBridge.Window window() {
		return window;
	}

	/** Is the current clip inside its stagger window? */
	public boolean inSwingWindow() {
		return inSwingWindow;
	}

	/** Per-tick movement: updates the clocks, advances the jump and drives the feet. */
	public void physics(int now) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null) {
			return;
		}
		update(now);
		// A move request only lasts for the tick it was made in.
		if (movedAt != now) {
			moveForward = 0f;
			moveRight = 0f;
			pace = Pace.STILL;
		}

		if (jump.windingUp() && MobilityBridge.current(lp) != null
				&& Boolean.FALSE.equals(MobilityBridge.jumpAllowed(lp))) {
			jump.cancel();
		}
		boolean swinging = current != null && current.role.airborne() && swinging();
		boolean hasTarget = moveForward > 0.1f || Math.abs(moveRight) > 0.1f;
		jump.tick(self, swinging, hasTarget);
		// Up to two ticks after the swing starts are spared, so the take-off is not mistaken for a
		// landing.
		if (swinging && self.grounded() && now - currentAt > 2) {
			// An air move that has touched down keeps no horizontal drift.
			Vec3 v = self.getDeltaMovement();
			self.setDeltaMovement(0.0, v.y, 0.0);
		}
		applyFeet(lp);
	}

	private void applyFeet(LivingEntityPatch<?> lp) {
		InvaderMoveControl mc = self.moveControl();
		boolean floorHeld = lp.getEntityState().movementLocked()
				|| charging != null || plantedAfterSwing();

		// Navigation drives only when follow was asked no earlier than the last move request and
		// no pace is set.
		if (!floorHeld && pace == Pace.STILL && followedAt >= movedAt
				&& followedAt != NEVER && self.getNavigation().isInProgress()) {
			Path path = self.getNavigation().getPath();
			if (path != null && !path.isDone()) {
				Vec3 head = path.getNextEntityPos(self).subtract(self.position());
				// Convert the world-space step to body-frame forward/right.
				double yawRad = Math.toRadians(self.getYRot());
				double len = Math.sqrt(head.x * head.x + head.z * head.z);
				if (len > 0.05) {
					// Projects the unit step onto her facing. Yaw 0 faces +Z, so forward is (-sin,
					// cos), and the axis called right is (cos, sin), the same one safeStep uses.
					// Both values fall in [-1, 1]. Steps shorter than 0.05 blocks are left to
					// navigation.
					float forward = (float) ((-head.x * Math.sin(yawRad) + head.z * Math.cos(yawRad)) / len);
					float right = (float) ((head.x * Math.cos(yawRad) + head.z * Math.sin(yawRad)) / len);
					float[] steer = crowd.steer(this, forward, right);
					if (steer != null) {
						self.setSprinting(false);
						// A crowd steer replaces the path step, at guard speed or full speed. With
						// no steer, vanilla navigation moves her and only the sprint flag is set.
						mc.drive(steer[0], steer[1], guard.up() ? PoiseRules.guardMoveSpeed() : 1.0);
						return;
					}
				}
			}
			MobilityBridge.leaveRoll(lp, MobilityBridge.Cancel.MOVE);
			boolean sprint = followSprint && self.grounded() && !guard.up();
			if (sprint != self.isSprinting()) {
				self.setSprinting(sprint);
			}
			return;
		}
		if (!floorHeld && pace != Pace.STILL) {
			// Crowd steering takes over the request and caps the pace at a walk.
			float[] steer = crowd.steer(this, moveForward, moveRight);
			if (steer != null) {
				moveForward = steer[0];
				moveRight = steer[1];
				pace = Pace.WALK;
			}
			// Sprinting needs her mostly forward (forward above 0.5, sideways below 0.5), on the
			// ground and not guarding.
			boolean sprint = pace == Pace.SPRINT && moveForward > 0.5f
					&& Math.abs(moveRight) < 0.5f && self.grounded() && !guard.up();
			if (sprint != self.isSprinting()) {
				self.setSprinting(sprint);
			}
			if (sprint) {
				self.tally().count("feet.sprint_ticks");
			}
			// Halt instead of stepping off a drop.
			boolean stepping = Math.abs(moveForward) > 0.1f || Math.abs(moveRight) > 0.1f;
			if (stepping && !safeStep(moveForward, moveRight)) {
				// Recorded so that dropAhead reports the refusal for five ticks.
				dropAheadAt = self.tickCount;
				if (self.isSprinting()) {
					self.setSprinting(false);
				}
				mc.halt();
				return;
			}
			if (!stepping) {
				mc.halt();
				return;
			}
			MobilityBridge.leaveRoll(lp, MobilityBridge.Cancel.MOVE);
			// Walking cuts an attack tail only once the last contact is past.
			if (pastLastHit()) {
				cutTail(lp, "walk", true);
			}
			mc.drive(moveForward, moveRight, guard.up() ? PoiseRules.guardMoveSpeed() : 1.0);
			return;
		}
		mc.halt();
		if (self.isSprinting()) {
			self.setSprinting(false);
		}
	}

	/**
	 * Would a step along this body-frame vector land on ground within four
	 * blocks below? Always true while airborne.
	 */
	boolean safeStep(float forward, float right) {
		if (!self.grounded()) {
			return true;
		}
		float yawRad = self.getYRot() * Mth.DEG_TO_RAD;
		double sin = Mth.sin(yawRad);
		double cos = Mth.cos(yawRad);
		double dx = right * cos - forward * sin;
		double dz = forward * cos + right * sin;
		double len = Math.sqrt(dx * dx + dz * dz);
		// A near-zero step has no direction and is allowed.
		if (len < 0.001) {
			return true;
		}
		// Probes 0.9 blocks ahead of her position along the step.
		double nx = self.getX() + dx / len * 0.9;
		double nz = self.getZ() + dz / len * 0.9;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int footY = Mth.floor(self.getY());
		// Checks one to four blocks below foot level, and any collision shape counts as ground. A
		// five-block drop therefore refuses the step.
		for (int drop = 1; drop <= 4; drop++) {
			pos.set(Mth.floor(nx), footY - drop, Mth.floor(nz));
			if (!self.level().getBlockState(pos).getCollisionShape(self.level(), pos).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Body-frame locomotion request for this tick. Unsafe steps are still
	 * stopped in {@link #applyFeet}.
	 */
	public void move(float forward, float right, Pace pace) {
		movedAt = self.tickCount;
		this.moveForward = forward;
		this.moveRight = right;
		this.pace = pace;
	}

	/** Stop all movement intent for this tick. */
	public void stop() {
		move(0f, 0f, Pace.STILL);
	}

	/** Let the current vanilla navigation path drive the feet this tick. */
	public void follow(boolean sprint) {
		followedAt = self.tickCount;
		followSprint = sprint;
	}

	private int followedAt = NEVER;
	private boolean followSprint;

	public Pace pace() {
		return pace;
	}

	/** Turn toward an entity, at most {@code maxStepDegrees} this tick. */
	public void face(Entity target, float maxStepDegrees) {
		face(target.position(), maxStepDegrees);
	}

	/** Turn toward a position, at most {@code maxStepDegrees} this tick. */
	public void face(Vec3 worldSpacePosition, float maxStepDegrees) {
		LivingEntityPatch<?> lp = patch();
		if (lp != null && lp.getEntityState().turningLocked()) {
			return;
		}
		double dx = worldSpacePosition.x - self.getX();
		double dz = worldSpacePosition.z - self.getZ();
		// atan2 measures the angle from +X. Subtracting 90 turns it into yaw, where 0 faces +Z.
		// Example: a target straight along +Z gives 90 - 90 = 0.
		float wanted = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
		float yaw = self.getYRot();
		// wrapDegrees takes the short way round and the clamp caps the turn. Example: 170 degrees
		// off with a 30-degree step turns 30.
		float turned = yaw + Mth.clamp(
				Mth.wrapDegrees(wanted - yaw), -maxStepDegrees, maxStepDegrees);
		setYaw(turned);
	}

	/** Turn away from an entity, plus {@code extraDegrees}. */
	public void faceAwayFrom(Entity worldFrame, float maxStepDegrees, float extraDegrees) {
		LivingEntityPatch<?> lp = patch();
		if (lp != null && lp.getEntityState().turningLocked()) {
			return;
		}
		float wanted = yawTo(worldFrame) + 180f + extraDegrees;
		float yaw = self.getYRot();
		setYaw(yaw + Mth.clamp(
				Mth.wrapDegrees(wanted - yaw),
				-maxStepDegrees, maxStepDegrees));
	}

	/** Sets head, body and entity yaw together. */
	private void setYaw(float yaw) {
		self.setYRot(yaw);
		self.yBodyRot = yaw;
		self.yHeadRot = yaw;
	}

	/** Yaw from her to an entity. */
	public float yawTo(Entity worldFrame) {
		double dx = worldFrame.getX() - self.getX();
		double dz = worldFrame.getZ() - self.getZ();
		return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
	}

	@Nullable
	public Move light(int now) {
		Kit kit = kit();
		LivingEntityPatch<?> lp = patch();
		if (kit == null || lp == null || charging != null || rollAttackLocked()) {
			return null;
		}
		boolean airborne = !self.grounded() && !self.isInWater();
		if (!airborne && !chainOpen()) {
			self.tally().count("body.light_refused.chain_not_open");
			return null;
		}
		if (airborne && (lp.getEntityState().inaction() || !airAttackAllowed(kit))) {
			self.tally().count("body.light_refused.air_attack_not_allowed");
			return null;
		}

		if (guard.lockedOut(now)) {
			self.tally().count("stamina_or_rules.light_refused_by_guard_lockout");
			return null;
		}
		// Order of choice. In the air, the jump attack. Sprinting with a dash available, the dash.
		// Crouching, or on the first light within POST_DODGE_WINDOW of a roll, the crouch attack.
		// Otherwise, the combo light at counter.
		Move move = airborne ? kit.jump
				: self.isSprinting() && kit.dash != null ? kit.dash
				: kit.crouch != null && (self.isCrouching()
				|| counter == 0 && inPostDodgeWindow(now)) ? kit.crouch
				: kit.light(counter);
		// The dash price applies only on the ground, because airborne has already chosen the jump
		// move.
		if (move == null || !spend(lightCost(move == kit.dash && !airborne, airborne), "light")) {
			return null;
		}
		// Attacking drops the block.
		guard.lower();
		play(lp, move, now);
		return move;
	}

	/**
	 * What {@link #light} would press now, with airborne and sprinting supplied
	 * instead of sampled.
	 */
	@Nullable
	public Move nextLight(int now, boolean airborne, boolean sprinting) {
		return nextLightFor(kit(), now, airborne, sprinting);
	}

	/** The same prediction for a given kit. */
	@Nullable
	Move nextLightFor(Kit kit, int now, boolean airborne, boolean sprinting) {
		if (kit == null) {
			return null;
		}
		// The same order as in light; the two must change together.
		return airborne ? kit.jump : sprinting && kit.dash != null ? kit.dash
				: kit.crouch != null && (self.isCrouching()
				|| counter == 0 && inPostDodgeWindow(now)) ? kit.crouch
				: kit.light(counter);
	}

	/** Straight swords and other weapons may not air-attack while falling. */
	private boolean airAttackAllowed(Kit kit) {
		if (kit.family != WeaponFamily.STRAIGHT_SWORD && kit.family != WeaponFamily.OTHER) {
			return true;
		}
		// Straight swords and OTHER may attack in the air while rising or near the top of the
		// jump, but not once falling faster than 0.05 per tick.
		return self.getDeltaMovement().y > -0.05;
	}

	/** The heavy {@code heavy()} would start now. */
	@Nullable
	public Move nextHeavy(int now) {
		Kit kit = kit();
		return kit == null ? null
				: now <= heavyWindowUntil && kit.heavySecond != null ? kit.heavySecond : kit.heavy;
	}

	@Nullable
	public Move heavy(int holdTicks, int now) {
		Kit kit = kit();
		LivingEntityPatch<?> lp = patch();
		if (kit == null || lp == null || kit.heavy == null || charging != null || !attackSkillOpen()) {
			self.tally().count("body.heavy_refused." + (kit == null || kit.heavy == null ? "no_heavy"
					: charging != null ? "already_charging" : "skills_not_open"));
			return null;
		}
		// A heavy counts as airborne only while she is not falling. When falling she goes on to
		// the ground choices.
		boolean airborne = !self.grounded() && !self.isInWater()
				&& self.getDeltaMovement().y > -0.05;
		// Powerstance makes every heavy 1.5 times as costly; for example 4 becomes 6.
		float weightMult = kit.grip == Grip.POWERSTANCE ? 1.5f : 1.0f;
		if (airborne) {
			if (kit.airHeavy == null || !spend(INSTANT_HEAVY_COST * weightMult, "air heavy")) {
				return null;
			}
			guard.lower();
			playInstant(lp, kit.airHeavy, 12, now);
			return kit.airHeavy;
		}
		if (self.isSprinting() && kit.runHeavy != null) {
			if (!spend(INSTANT_HEAVY_COST * weightMult, "running heavy")) {
				return null;
			}
			guard.lower();
			playInstant(lp, kit.runHeavy, 8, now);
			return kit.runHeavy;
		}
		// Only a floor is checked here. The real price depends on how long the charge is held and
		// is taken at release without a refusal, which can empty the stamina but never push it
		// below zero.
		if (stamina < CHARGE_MIN_STAMINA * weightMult) {
			self.tally().count("stamina.refused.charge");
			return null;
		}
		Move move = nextHeavy(now);
		// move is never null here, because kit.heavy was checked above.
		if (move.charge == null) {
			self.tally().count("body.heavy_refused.no_charge_clip." + move.name());
			return null;
		}
		guard.lower();
		over("charge");
		stop();
		self.setSprinting(false);
		walkJumpUntil = NEVER;
		walkDodgeUntil = NEVER;
		lp.playAnimationSynchronized(move.charge, 0.15f);
		charging = move;
		chargeAt = now;
		// The hold includes two ticks on top of the kit's charge range.
		int floor = kit.minCharge + 2;
		int ceiling = kit.maxCharge + 2;
		chargeHold = Mth.clamp(holdTicks, floor, ceiling);
		// The charge clip started above belongs to the base move. From here charging holds the
		// variant for the planned ticks, and that variant is what gets returned.
		charging = Kit.chargedVariant(lp, kit.grip, move, chargeHold - 2);
		jump.cancel();
		return charging;
	}

	/** Stamina a weapon art costs. */
	public static float artCost() {
		return 4f;
	}

	public boolean castArt(AnimationManager.AnimationAccessor<? extends StaticAnimation> art, int now) {
		return castArt(art, now, true);
	}

	/** Cast a weapon art clip, paying its stamina when {@code payCost} is set. */
	public boolean castArt(AnimationManager.AnimationAccessor<? extends StaticAnimation> art, int now, boolean payCost) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || charging != null || !self.grounded()
				|| self.isInWater() || !artSkillOpen()) {
			return false;
		}
		// The waterfowl dance needs its chain, its weapon, and stamina for the follow-ups.
		boolean waterfowlLoop = "bks_weapon_arts:biped/weapon_skills/biped_weapon_skill_waterfowl_dance_attack1"
				.equals(art.registryName().toString());
		// Starting the dance loop needs at least 12 stamina, the chain available and the weapon
		// held.
		if (waterfowlLoop
				&& (!WaterfowlChain.available() || !WaterfowlChain.holdsWeapon(self) || stamina < 12f)) {
			return false;
		}
		// 4 is the same price that artCost reports.
		if (payCost && !spend(4f, "art")) {
			return false;
		}
		guard.lower();
		noteTail("art");
		over("art");
		stop();
		self.setSprinting(false);
		jump.cancel();
		walkJumpUntil = NEVER;
		walkDodgeUntil = NEVER;
		lp.playAnimationSynchronized(art, 0f);
		// An art is not a continuation of whatever combo came before.
		heavyWindowUntil = NEVER;
		counter = 0;
		current = null;
		return true;
	}

	/** Continue the waterfowl dance if {@code expected} is what is playing. */
	boolean followWaterfowl(
			AnimationManager.AnimationAccessor<? extends StaticAnimation> expected,
			AnimationManager.AnimationAccessor<? extends StaticAnimation> next) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || next == null || charging != null || staggered()
				|| inRoll() || self.isInWater() || !WaterfowlChain.holdsWeapon(self)) {
			return false;
		}
		AnimationPlayer playing = lp.getAnimator().getPlayerFor(null);
		// Continues only when the playing clip is expected, matched by registry name.
		if (playing == null || playing.getAnimation() == null
				|| !expected.registryName().equals(playing.getAnimation().registryName())) {
			return false;
		}
		if (!spend(4f, "art")) {
			return false;
		}
		guard.lower();
		noteTail("art");
		over("art");
		stop();
		self.setSprinting(false);
		lp.playAnimationSynchronized(next, 0f);
		heavyWindowUntil = NEVER;
		counter = 0;
		current = null;
		return true;
	}

	/** Continue the assigned art if {@code expected} is what is playing. */
	boolean followAssignedArt(
			AnimationManager.AnimationAccessor<? extends StaticAnimation> expected,
			AnimationManager.AnimationAccessor<? extends StaticAnimation> next,
			boolean payCost) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || expected == null || next == null || charging != null || staggered()
				|| inRoll() || self.isInWater() || !NpcArts.fits(self.art(), self.getMainHandItem())) {
			return false;
		}
		ArtPolicy policy = ArtPolicy.current();
		ArtPolicy.Art art = policy.art(self.art());
		// Her art, expected and next must all map to the same policy art.
		if (art == null || art != policy.art(expected.registryName().toString())
				|| art != policy.art(next.registryName().toString())) {
			return false;
		}
		AnimationPlayer playing = lp.getAnimator().getPlayerFor(null);
		if (playing == null || playing.getAnimation() == null
				|| !expected.registryName().equals(playing.getAnimation().registryName())) {
			return false;
		}
		if (payCost && !spend(4f, "art")) {
			return false;
		}
		guard.lower();
		noteTail("art");
		over("art");
		stop();
		self.setSprinting(false);
		lp.playAnimationSynchronized(next, 0f);
		heavyWindowUntil = NEVER;
		counter = 0;
		current = null;
		return true;
	}

	@Nullable
	public Move chargingMove() {
		return charging;
	}

	/** How long the heavy has been charging. */
	public int chargeAge(int now) {
		return now - chargeAt;
	}

	/** Ticks until the charge releases on its own; zero when not charging. */
	public int chargeLeft(int now) {
		return charging == null ? 0 : Math.max(0, chargeHold - (now - chargeAt));
	}

	/** Release as soon as the minimum charge allows. */
	public void releaseNow(int now) {
		Kit kit = kit();
		if (charging != null && kit != null) {
			// Never earlier than the minimum hold. If the charge is already older, the hold
			// becomes its age, and the next update, which tests age >= hold, releases it.
			chargeHold = Math.max(kit.minCharge + 2, now - chargeAt);
		}
	}

	/**
	 * Release the charge {@code delay} ticks from now, clamped to the charge
	 * range and to what the stamina can pay. Returns whether the exact time
	 * was kept.
	 */
	public boolean releaseAfter(int now, int delay) {
		return retimeCharge(now, delay, false);
	}

	/**
	 * Like {@link #releaseAfter}, but refuses a time the charge range or the
	 * stamina cannot reach.
	 */
	public boolean releaseExactlyAfter(int now, int delayTicks) {
		return retimeCharge(now, delayTicks, true);
	}

	private boolean retimeCharge(int now, int delay, boolean exactOnly) {
		Kit kit = kit();
		if (charging == null || kit == null || delay < 0) {
			return false;
		}
		// The release time counted in hold ticks from the charge start. This is the same scale as
		// chargeHold, which carries the two extra ticks.
		int release = now - chargeAt + delay;
		int fullest = kit.maxCharge + 2;
		float stam = kit.grip == Grip.POWERSTANCE ? 1.5f : 1f;
		// Steps the latest reachable release down until the charge it buys fits the stamina, with
		// the powerstance 1.5x applied. Example: maxCharge 16, powerstance, 4.5 stamina. 16 ticks
		// cost 7.5, 12 to 15 cost 6, and 11 costs 4.5, so fullest ends at 13. It never drops below
		// minCharge + 2, even when that is unaffordable too.
		while (fullest > kit.minCharge + 2
				&& chargeCost(fullest - 2) * stam > stamina) {
			fullest--;
		}
		if (exactOnly && (release < kit.minCharge + 2
				|| release > fullest)) {
			return false;
		}
		chargeHold = Mth.clamp(release,
				kit.minCharge + 2, fullest);
		// Picks the charged variant again for the new hold, so the move matches the charge it will
		// release with.
		charging = Kit.chargedVariant(patch(), kit.grip,
				charging, chargeHold - 2);
		boolean exact = chargeHold == release;
		// A hold that has already been reached releases here, in this call, instead of waiting for
		// the next update.
		if (chargeHold <= now - chargeAt) {
			release(patch(), now);
		}
		return exact;
	}

	private void release(LivingEntityPatch<?> lp, int now) {
		Move move = charging;
		charging = null;
		if (move == null) {
			return;
		}
		Kit kit = kit();
		int min = kit == null ? 3 : kit.minCharge;
		int max = kit == null ? 16 : kit.maxCharge;
		// The charge ticks actually paid for, back on the kit's scale. Without a kit the range 3
		// to 16 is used.
		int ticks = Mth.clamp(chargeHold - 2, min, max);
		// Rebuild the variant for the ticks actually charged.
		move = Kit.chargedVariant(lp, kit == null ? Grip.ONE_HAND : kit.grip, move, ticks);
		// The charge ticks go into EpicFight's synched variable for this animation before it
		// plays.
		lp.getAnimator().getVariables().put(chargingTicks(), move.animation,
				ticks);
		float stam = kit != null && kit.grip == Grip.POWERSTANCE ? 1.5f : 1f;
		spendAnyway(chargeCost(ticks) * stam);
		// The release starts part way into the clip, at the time ErBridge gives for these ticks.
		play(lp, move, now, ErBridge.assembledReleaseLink(move.animation, ticks));
		// play has already closed the window for every role except HEAVY. So only a released HEAVY
		// reopens it, for SECOND_HEAVY_WINDOW ticks from now.
		if (move.role == Move.Role.HEAVY) {
			heavyWindowUntil = now + SECOND_HEAVY_WINDOW;
		}
	}

	/** Play a heavy at once, with {@code ticks} written as its charge. */
	private void playInstant(
			LivingEntityPatch<?> lp, Move move, int ticks, int now) {
		lp.getAnimator().getVariables().put(chargingTicks(),
				move.animation, ticks);
		play(lp, move, now);
	}

	/** EpicFight's synched charging-ticks variable. */
	private static AnimationVariables
			.IndependentVariableKey<Integer> chargingTicks() {
		return EpicFightSynchedAnimationVariableKeys
				.CHARGING_TICKS.get();
	}

	/** Write {@code ticks} as the charge of {@code move}'s animation. */
	public static void primeCharge(
			LivingEntityPatch<?> lp, Move move, int ticks) {
		lp.getAnimator().getVariables().put(chargingTicks(),
				move.animation, ticks);
	}

	private void play(LivingEntityPatch<?> lp, Move move, int now) {
		play(lp, move, now, 0f);
	}

	/**
	 * Play a move. The one place the clock, the combo counter and the
	 * animation meet.
	 */
	private void play(LivingEntityPatch<?> lp, Move move, int now, float startTime) {
		// aimContact runs before the clip starts. noteTail and over still see the clip and move
		// being replaced.
		self.duelGoal().aimContact(this, move, 0f);
		noteTail("swing " + move.name());
		over("swing " + move.name());
		walkJumpUntil = NEVER;
		walkDodgeUntil = NEVER;
		lp.playAnimationSynchronized(move.animation, startTime);
		// An offhand swing advances the counter only if it is one of the kit's lights.
		Kit kit = kit();
		if (kit != null && (!move.offhand() || kit.lights.contains(move))) {
			counter = kit.counterAfter(move, counter);
		}
		if (move.role != Move.Role.HEAVY) {
			heavyWindowUntil = NEVER;
		}
		self.tally().count(kit != null && kit.grip == Grip.ONE_HAND
				&& Grip.of(lp) == Grip.POWERSTANCE
				? "attack.heavy_dual.one_hand." + move.role.name().toLowerCase(Locale.ROOT)
				: "attack.native_grip");
		current = move;
		currentAt = now;
		currentLanded = false;
		currentElapsed = 0f;
		overNoted = false;
		// The attack cooldown starts at the swing.
		controlBackAt = NEVER;
		tailEndAt = NEVER;
		// Regen stays held until this tick; see attackDelayTicks.
		attackReadyAt = now + attackDelayTicks();
		feetHoldUntil = NEVER;
		// Swinging ends the sprint.
		if (self.isSprinting()) {
			self.setSprinting(false);
		}
	}

	/**
	 * Takes charge ticks, not hold ticks, so callers subtract the two extra ticks first.
	 */
	private static float chargeCost(int ticks) {
		// 5 at 16 ticks, 4 at 12, 3 at 8, else 2.
		if (ticks >= 16) {
			return 5.0f;
		}
		return ticks >= 12 ? 4.0f : ticks >= 8 ? 3.0f : 2.0f;
	}

	/** The current move has hit. */
	public void markLanded() {
		currentLanded = true;
	}

	// ==================================================================
	// DODGE
	// ==================================================================

	/** Roll toward {@code yaw}, if the roll is ready and affordable. */
	public boolean roll(float yaw, int now) {
		LivingEntityPatch<?> lp = patch();
		if (!rollReady()) {
			return false;
		}
		if (!spend(rollCost(), "roll")) {
			return false;
		}
		noteTail("roll");
		over("roll");
		guard.lower();
		// The roll clip is chosen from the direction relative to her facing.
		float deviation = Mth.wrapDegrees(yaw - self.getYRot());
		// More than 112.5 degrees off either side counts as a back roll. The value only feeds the
		// log note.
		boolean back = Math.abs(deviation) > 112.5f;
		MobilityBridge.Selection selected = MobilityBridge.select(lp, yaw, deviation);
		// She turns to the yaw the selection gives, which may differ from the one requested.
		setYaw(selected.modelYaw());
		stop();
		self.setSprinting(false);
		jump.cancel();
		lp.playAnimationSynchronized(selected.animation(), 0f);
		RollWindows rollWindows = MobilityBridge.profile(selected.animation().get());
		// Roll windows are in seconds; for example 0.4 s means 8 ticks after the roll. With no
		// profile an attack may cut in at once.
		rollAttackUntil = rollWindows == null ? NEVER
				: now + Math.round(rollWindows.attack() * 20f);
		rollSecondaryUntil = rollWindows == null ? NEVER
				: now + Math.round(rollWindows.secondaryAttack() * 20f);
		lastRollAt = now;
		feetHoldUntil = NEVER;
		if (DuelGoal.forceLog) {
			rollFrom = self.position();
			AttributeInstance sp =
					self.getAttribute(Attributes.MOVEMENT_SPEED);
			rollNote = String.format(Locale.ROOT,
					"speed %.3f/%.3f v %.2f nav %s %s",
					sp == null ? 0.0 : sp.getValue(),
					sp == null ? 0.0 : sp.getBaseValue(),
					self.getDeltaMovement().horizontalDistance() * 20.0,
					self.getNavigation().isInProgress(), back ? "back" : "fwd");
		}
		tailEndAt = NEVER;
		counter = 0;
		current = null;
		return true;
	}

	/** Is a dodge clip playing? */
	public boolean inRoll() {
		LivingEntityPatch<?> lp = patch();
		if (lp == null) {
			return false;
		}
		AnimationPlayer player = lp.getAnimator().getPlayerFor(null);
		return player != null && !player.isEmpty() && !player.isEnd()
				&& player.getRealAnimation() != null
				&& player.getRealAnimation().get() instanceof DodgeAnimation;
	}

	/** Press jump, leaving a roll or cutting an attack tail if needed. */
	public boolean jump(int now) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || !self.grounded() || jump.active() || charging != null) {
			return false;
		}
		if (!canJumpNow()) {
			return false;
		}
		MobilityBridge.leaveRoll(lp, MobilityBridge.Cancel.JUMP);
		guard.lower();
		// With feetFree false the cut sets no tail end and no walk locks.
		cutTail(lp, "jump", false);
		feetHoldUntil = NEVER;
		jump.press(self, self.isSprinting(), now);
		return true;
	}

	/** Make her untouchable for {@code ticks} ticks. */
	public void untouchableFor(int now, int ticks) {
		untouchableUntil = now + ticks;
	}

	public boolean untouchable() {
		return self.tickCount < untouchableUntil;
	}

	/** Crouch for six ticks, then stand up. */
	public void crouch(int now) {
		self.setShiftKeyDown(true);
		self.setPose(Pose.CROUCHING);
		crouchUntil = now + 6;
	}

	/** Stand up now and clear the crouch timer. */
	public void standUp() {
		if (self.isShiftKeyDown() || self.hasPose(Pose.CROUCHING)) {
			self.setShiftKeyDown(false);
			self.setPose(Pose.STANDING);
		}
		crouchUntil = NEVER;
	}

	/** Raise the block. Returns true if it went up. */
	public boolean raiseGuard(int now, int holdTicks) {
		LivingEntityPatch<?> lp = patch();
		if (lp == null || !canRaiseGuard()) {
			return false;
		}
		MobilityBridge.leaveRoll(lp, MobilityBridge.Cancel.GUARD);
		// Same as for the jump: the cut leaves the tail end and walk locks alone.
		cutTail(lp, "guard", false);
		feetHoldUntil = NEVER;
		guard.raise(now, holdTicks);
		if (self.isSprinting()) {
			self.setSprinting(false);
		}
		return true;
	}

	/** Was a step refused for a drop ahead within the last five ticks? */
	public boolean dropAhead() {
		// dropAheadAt starts at NEVER, so with ordinary tick counts this stays false until a step
		// is refused.
		return self.tickCount - dropAheadAt <= 5;
	}

	private int dropAheadAt = NEVER;

	// ==================================================================
	// STAMINA
	// ==================================================================

	public boolean airborne() {
		return !self.grounded() && !self.isInWater();
	}

	/** Pay a stamina cost, or refuse and count the refusal. */
	private boolean spend(float cost, String kind) {
		if (stamina < cost) {
			self.tally().count("stamina.refused." + kind.replace(' ', '_'));
			return false;
		}
		spendAnyway(cost);
		return true;
	}

	private void spendAnyway(float cost) {
		// Stamina floors at zero, so a forced spend larger than the balance only empties it.
		stamina = Math.max(0f, stamina - cost);
		// Any spend restarts the regen delay.
		staminaAwait = (int) Math.round(PoiseRules.regenDodgeDelay() * 20.0);
	}

	/** Reads a consumption field of EpicFight's combo attacks skill. */
	private static float basicCost(String field, float fallback) {
		try {
			Field f = ComboAttacks.class
					.getDeclaredField(field);
			f.setAccessible(true);
			Object skill = EpicFightSkills.COMBO_ATTACKS.get();
			if (skill == null) {
				return fallback;
			}
			float value = f.getFloat(skill);
			// A zero or negative field is treated as unset.
			return value > 0f ? value : fallback;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return fallback;
		}
	}

	public static float lightCost(boolean dashAttack, boolean aerialAttack) {
		float consumption = basicConsumption();
		// With the fallbacks (0.5 base, 1.0 extra), a plain light costs 1.5 and a dash or air
		// light costs 2.0.
		return aerialAttack
				? 2f * consumption + basicCost("airAttackConsumption", DASH_AIR_FALLBACK)
				: dashAttack
				? 2f * consumption + basicCost("dashAttackConsumption", DASH_AIR_FALLBACK)
				: 3f * consumption;
	}

	public static float rollCost() {
		try {
			Skill skill = EpicFightSkills.ROLL.get();
			float consumption = skill == null ? 0f : skill.getConsumption();
			// With no roll skill, or a cost of zero or less, the roll costs 1.5.
			return consumption > 0f ? consumption : ROLL_FALLBACK;
		} catch (RuntimeException ignored) {
			return ROLL_FALLBACK;
		}
	}

	private static float basicConsumption() {
		float consumption;
		try {
			Object skill = EpicFightSkills.COMBO_ATTACKS.get();
			consumption = skill instanceof Skill s ? s.getConsumption() : 0f;
		} catch (RuntimeException ignored) {
			return BASIC_FALLBACK;
		}
		return consumption > 0f ? consumption : BASIC_FALLBACK;
	}

	public float priceOf(Move move, int plannedCharge) {
		Kit kit = kit();
		return priceOf(move, plannedCharge, kit);
	}

	/** Price a move for a given kit. */
	float priceOf(Move move, int plannedCharge, Kit kit) {
		// Heavies are priced for plannedCharge charge ticks, with the powerstance multiplier.
		// Lights ignore the grip.
		float mult = kit != null && kit.grip == Grip.POWERSTANCE ? 1.5f : 1f;
		return switch (move.role) {
			case LIGHT, CROUCH -> lightCost(false, false);
			case DASH -> lightCost(true, false);
			case JUMP -> lightCost(false, true);
			case HEAVY, HEAVY_SECOND -> chargeCost(plannedCharge) * mult;
			case RUN_HEAVY, AIR_HEAVY -> INSTANT_HEAVY_COST * mult;
		};
	}

	/** Attack cooldown in ticks, from the attack speed attribute. */
	private int attackDelayTicks() {
		AttributeInstance as = self.getAttribute(
				Attributes.ATTACK_SPEED);
		// Speed is floored at 0.1 so the division stays finite, and 1.6 is used when the attribute
		// is missing. Delay = (swing factor / speed + flat delay) in seconds, times 20, rounded.
		double speed = Math.max(0.1, as == null ? 1.6 : as.getValue());
		return (int) Math.round(
				(PoiseRules.regenSwingFactor() / speed + PoiseRules.regenAttackFlatDelay()) * 20.0);
	}

	public int lastStaggeredAt() {
		return lastStaggeredAt;
	}

	public boolean canAffordRoll() {
		return stamina >= rollCost();
	}

	/** Spend stamina without a refusal check. */
	public void spendStamina(float cost) {
		spendAnyway(cost);
	}

	/** Empty the stamina. */
	public void drainStamina() {
		// Passing MAX_STAMINA leaves stamina at zero and restarts the regen delay.
		spendAnyway(MAX_STAMINA);
	}

	/** Reset the body's state and drop every reference it holds. */
	public void forget() {
		// Stamina is not refilled here.
		selectedKit = null;
		selectedBase = null;
		chooseKitAt = Integer.MIN_VALUE;
		guard.forget();
		untouchableUntil = NEVER;
		feetHoldUntil = NEVER;
		standUp();
		leftCounter = 0;
		counter = 0;
		rightHitAt = NEVER;
		leftStartedAt = NEVER;
		leftItem = null;
		rightHitTarget = null;
		controlBackAt = NEVER;
		walkJumpUntil = NEVER;
		walkDodgeUntil = NEVER;
		lastRollAt = NEVER;
		rollSecondaryUntil = NEVER;
		rollAttackUntil = NEVER;
		heavyWindowUntil = NEVER;
		current = null;
		charging = null;
		jump.cancel();
	}
}
