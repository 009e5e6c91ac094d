package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reflective seam for the optional Poise bonus-window API. Poise reads the
 * {@code epicfight_poise:poise} attribute, so the invader's swing is buffed by
 * putting Poise's own per-weapon bonus onto that attribute during the clip.
 *
 * <p>Reflection keeps the entity code compiling whichever Poise runtime is
 * loaded. The tier lookup, window fields and bonus formula are resolved on
 * first use; an incompatible API disables the feature with a single warning.
 */
public final class PoiseBridge {

	private static boolean resolved;
	private static @Nullable Method resolveTier;
	private static @Nullable Method bonusPoise;
	private static @Nullable Method grantsHyperArmor;
	private static @Nullable Field windowDelay;
	private static @Nullable Field windowDuration;

	private static boolean poolResolved;
	private static @Nullable Capability<?> poolCapability;
	private static @Nullable Method poolMaximum;
	/**
	 * NaN until the pool resolves, and again after any pool failure.
	 */
	private static double poolRegen = Double.NaN;

	private static final UUID SWING_BONUS =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a01");
	private static final ResourceLocation HYPER_ARMOR =
			new ResourceLocation("epicfight_poise", "hyper_armor");
	private static final ResourceLocation POISE =
			new ResourceLocation("epicfight_poise", "poise");

	/**
	 * One swing's Poise window: counted in clip ticks (20 per second), like
	 * every other clip timestamp the invader schedules by.
	 */
	public record Window(int delay, int duration, double bonus,
						 boolean hyperArmor) {

		/**
		 * Duration 0 means tickSwing always sets the bonus to 0 and never applies hyper armor.
		 */
		static final Window NONE = new Window(0, 0, 0.0D, false);
	}

	/**
	 * The window Poise opens for this weapon, or {@link Window#NONE} when Poise
	 * is absent or incompatible, or has no tier for the weapon.
	 */
	public static Window windowFor(ItemStack weapon, boolean offhandEmpty) {
		resolve();
		if (resolveTier == null) return Window.NONE;
		try {
			Object tier = resolveTier.invoke(null, weapon);
			if (tier == null) return Window.NONE;

			int delay = windowDelay.getInt(tier);
			int duration = windowDuration.getInt(tier);
			double bonus = bonusPoise == null ? 0.0D
					: ((Number) bonusPoise.invoke(tier, offhandEmpty)).doubleValue();
			boolean ha = grantsHyperArmor != null
					&& Boolean.TRUE.equals(grantsHyperArmor.invoke(tier, offhandEmpty));
			return new Window(delay, duration, bonus, ha);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// A failure in any single call disables the window API for the rest of the session.
			disableWindow(e);
			return Window.NONE;
		}
	}

	/**
	 * Drive the bonus across one swing: {@code prevClipTick} to
	 * {@code clipTick} is the span that passed in the latest tick. An invalid
	 * timestamp tears the bonus down instead of leaving it standing.
	 */
	public static void tickSwing(LivingEntity body, Window window,
								 int prevClipTick, int clipTick) {
		// The window is half-open: delay 4 and duration 6 cover clip ticks 4 to 9. A negative
		// clipTick counts as outside, so the bonus drops to 0.
		boolean inWindow = clipTick >= 0 && window.duration() > 0
				&& clipTick >= window.delay()
				&& clipTick < window.delay() + window.duration();
		setBonus(body, inWindow ? window.bonus() : 0.0D);

		// One application per swing, when the clip crosses into the window.
		if (clipTick >= 0 && window.hyperArmor() && prevClipTick < window.delay()
				&& clipTick >= window.delay()) {
			MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(HYPER_ARMOR);
			if (effect != null) {
				// The effect lasts exactly the window's duration in ticks, at amplifier 0, with
				// the ambient, particle and icon flags all off.
				body.m_7292_(new MobEffectInstance(effect, window.duration(), 0,
						false, false, false));
			}
		}
	}

	/** Seconds of hyper armor left on the body; 0 when none, MAX_VALUE when infinite. */
	public static double hyperArmorLeftSeconds(LivingEntity body) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(HYPER_ARMOR);
		MobEffectInstance active = effect == null ? null : body.m_21124_(effect);
		if (active == null) return 0.0D;
		if (active.m_267577_()) return Double.MAX_VALUE;
		// The effect time is in ticks at 20 per second, so 60 ticks left gives 3.0 seconds.
		return Math.max(0, active.m_19557_()) * 0.05D;
	}

	/**
	 * The top of the body's poise pool, or NaN when the pool is unknown or
	 * reports no finite, non-negative value.
	 */
	public static double maximumPoise(LivingEntity body) {
		resolvePool();
		if (poolCapability == null || poolMaximum == null) return Double.NaN;
		try {
			// A body without the capability yields NaN but leaves the pool API enabled.
			Object pool = body.getCapability(poolCapability).resolve().orElse(null);
			double value = pool == null ? Double.NaN
					: ((Number) poolMaximum.invoke(pool)).doubleValue();
			// Rejects NaN, infinite and negative maxima.
			return Double.isFinite(value) && value >= 0.0D ? value : Double.NaN;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			disablePool(failure);
			return Double.NaN;
		}
	}

	/**
	 * How much of the swing bonus still fits into the pool above the poise
	 * without the swing and player modifiers, or NaN when that cannot be told.
	 */
	static double swingBonusInPool(LivingEntity body, double expectedBonus) {
		Attribute poise = ForgeRegistries.ATTRIBUTES.getValue(POISE);
		AttributeInstance attribute = poise == null ? null : body.m_21051_(poise);
		double maximum = maximumPoise(body);
		if (attribute == null || !Double.isFinite(maximum)) return Double.NaN;

		AttributeModifier ours = attribute.m_22111_(SWING_BONUS);
		AttributeModifier player = attribute.m_22111_(
				UUID.fromString("b4c5d6e7-bcde-4567-c89a-445566778899"));
		double active = (ours == null ? 0.0D : ours.m_22218_())
				+ (player == null ? 0.0D : player.m_22218_());
		// Poise without our bonus and the player modifier. With a value of 30, ours 10 and player
		// 5, base is 15; a maximum of 40 leaves room 25. An expected bonus of 10 returns 10 and
		// one of 30 returns 25. If base is above the maximum, the result is 0.
		double base = attribute.m_22135_() - active;

		// Clamped to [0, max - base].
		return Math.max(0.0D, Math.min(expectedBonus, maximum - base));
	}

	/** Regain, in points per tick; NaN when the pool is unknown. */
	public static double poiseRegenPerTick() {
		resolvePool();
		return poolRegen;
	}

	private static synchronized void resolvePool() {
		if (poolResolved) return;
		// Marked before the attempt, so a failure is never retried and the warning appears only
		// once.
		poolResolved = true;
		try {
			Class<?> pool = Class.forName("com.epicfightaddon.capability.PoiseCapability",
					false, PoiseBridge.class.getClassLoader());
			Object capability = pool.getField("POISE_CAP").get(null);
			if (!(capability instanceof Capability<?>)) {
				throw new NoSuchFieldException("Poise pool must be a capability");
			}
			poolMaximum = pool.getMethod("getMaxPoise");
			if (poolMaximum.getReturnType() != double.class) {
				throw new NoSuchMethodException("Poise maximum must be double");
			}
			Field regen = pool.getDeclaredField("REGEN_PER_TICK");
			if (regen.getType() != double.class
					|| !Modifier.isStatic(regen.getModifiers())) {
				throw new NoSuchFieldException("Poise regeneration must be a static double");
			}
			// The field is looked up as declared, so it may not be public.
			regen.setAccessible(true);
			poolRegen = regen.getDouble(null);
			if (!Double.isFinite(poolRegen) || poolRegen < 0.0D) {
				throw new IllegalArgumentException("Invalid Poise regeneration");
			}
			// Assigned last, so maximumPoise sees a capability only after every check above has
			// passed.
			poolCapability = (Capability<?>) capability;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			disablePool(failure);
		}
	}

	private static void disablePool(Throwable failure) {
		poolCapability = null;
		poolMaximum = null;
		poolRegen = Double.NaN;
		ErBridge.warnOnce("poise:prediction", "Poise's pool API is incompatible; invaders cannot promise an interrupt ("
				+ failure.getClass().getSimpleName() + ").");
	}

	/** One fixed UUID, re-set only on change, so the transient attribute is
	 *  never stacked and nothing saves to disk. */
	private static void setBonus(LivingEntity body, double amount) {
		Attribute poise = ForgeRegistries.ATTRIBUTES.getValue(POISE);
		if (poise == null) return;
		AttributeInstance instance = body.m_21051_(poise);
		if (instance == null) return;

		AttributeModifier current = instance.m_22111_(SWING_BONUS);
		// Exact comparison. An unchanged amount leaves the modifier alone, so a swing does not
		// remove and re-add it every tick.
		if (current != null && current.m_22218_() == amount) return;
		// The instance holds one modifier per UUID, so the old one is removed before a new amount
		// goes on. An amount of 0 only removes it.
		if (current != null) instance.m_22120_(SWING_BONUS);
		if (amount != 0.0D) {
			instance.m_22118_(new AttributeModifier(SWING_BONUS,
					"invader_swing_poise_bonus", amount, AttributeModifier.Operation.ADDITION));
		}
	}

	private static final ResourceLocation MAX_STANCE =
			new ResourceLocation("epicfight_poise", "max_stance");

	/** -1 until checked, then 1 when Poise's player rules exist, 0 otherwise. */
	private static int playerRules = -1;

	private static boolean playerRulesKnown() {
		// The lookup runs once; either outcome is cached for later calls.
		if (playerRules < 0) {
			try {
				Class.forName("com.epicfightaddon.event.PoiseEventHandler")
						.getField("PLAYER_POISE_RULES");
				playerRules = 1;
			} catch (ReflectiveOperationException | LinkageError e) {
				playerRules = 0;
			}
		}
		return playerRules == 1;
	}

	public static void basePoise(LivingEntity body, double value) {
		// Only written where Poise's player rules exist, and only on change.
		if (!playerRulesKnown()) return;
		Attribute poise = ForgeRegistries.ATTRIBUTES.getValue(POISE);
		AttributeInstance instance = poise == null ? null : body.m_21051_(poise);
		if (instance != null && instance.m_22115_() != value) {
			instance.m_22100_(value);
		}
	}

	/** Raise the max stance base far out of reach. */
	public static void noStance(LivingEntity body) {
		Attribute stance = ForgeRegistries.ATTRIBUTES.getValue(MAX_STANCE);
		AttributeInstance instance = stance == null ? null : body.m_21051_(stance);
		if (instance != null) instance.m_22100_(1000.0D);
	}

	private static final ResourceLocation POISE_DAMAGE =
			new ResourceLocation("epicfight_poise", "poise_damage");
	private static final ResourceLocation STANCE_DAMAGE =
			new ResourceLocation("epicfight_poise", "stance_damage");
	private static final UUID PLAYER_SHARE =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a02");
	private static final UUID TWO_HANDING_POISE =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a03");
	private static final UUID TWO_HANDING_STANCE =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a04");
	private static final UUID POWERSTANCE_POISE =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a05");
	private static final UUID POWERSTANCE_STANCE =
			UUID.fromString("5b1f7c0e-2c55-4d6b-9f55-6a7e3b1d9a06");

	/**
	 * The outgoing multipliers of Poise's damage attributes for the player
	 * share and the hand modes. They are transient and fixed-UUID, so nothing
	 * is stranded on the mob's save.
	 */
	public static void playerHands(LivingEntity body, boolean twoHanding, boolean powerstance) {
		// The mob weapon share is divided out and replaced by the invader's
		// outgoing share; bandits deal half.
		double share = PoiseRules.mobWeaponScale();
		double outgoing = body instanceof InvaderEntity invader && invader.isBandit()
				? 0.5D : 1.0D;
		setMultiply(body, POISE_DAMAGE, PLAYER_SHARE, "invader_player_poise_share",
				share > 0.0D ? outgoing / share - 1.0D : 0.0D);
		setMultiply(body, POISE_DAMAGE, TWO_HANDING_POISE, "invader_two_handing_poise_damage",
				twoHanding ? 0.3333333333333333D : 0.0D);
		setMultiply(body, STANCE_DAMAGE, TWO_HANDING_STANCE, "invader_two_handing_stance_damage",
				twoHanding ? 0.2D : 0.0D);
		setMultiply(body, POISE_DAMAGE, POWERSTANCE_POISE, "invader_powerstance_poise_damage",
				powerstance ? 0.3333333333333333D : 0.0D);
		setMultiply(body, STANCE_DAMAGE, POWERSTANCE_STANCE, "invader_powerstance_stance_damage",
				powerstance ? 0.4D : 0.0D);
	}

	private static void setMultiply(LivingEntity body, ResourceLocation id,
			UUID uuid, String name, double amount) {
		Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
		AttributeInstance instance = attribute == null ? null : body.m_21051_(attribute);
		if (instance == null) return;
		AttributeModifier current = instance.m_22111_(uuid);
		if (current != null && current.m_22218_() == amount) return;
		if (current != null) instance.m_22120_(uuid);
		if (amount != 0.0D) {
			instance.m_22118_(new AttributeModifier(uuid, name,
					amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	private static synchronized void resolve() {
		if (resolved) return;
		// One attempt per session. A failure leaves every member null, and windowFor then returns
		// NONE.
		resolved = true;
		try {
			Class<?> config = Class.forName("com.epicfightaddon.config.WeaponImpactConfig",
					false, PoiseBridge.class.getClassLoader());
			resolveTier = config.getMethod("resolveTier", ItemStack.class);

			Class<?> tier = Class.forName("com.epicfightaddon.config.WeaponTier",
					false, PoiseBridge.class.getClassLoader());
			windowDelay = tier.getField("windowDelayTicks");
			windowDuration = tier.getField("windowDurationTicks");
			// Checked here so a changed field type fails once at resolution rather than on every
			// swing.
			if (windowDelay.getType() != int.class || windowDuration.getType() != int.class) {
				throw new NoSuchFieldException("Poise window timing must use int fields");
			}
			bonusPoise = tier.getMethod("bonusPoise", boolean.class);
			grantsHyperArmor = tier.getMethod("grantsHyperArmor", boolean.class);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			disableWindow(e);
		}
	}

	private static void disableWindow(Throwable failure) {
		resolveTier = null;
		grantsHyperArmor = null;
		bonusPoise = null;
		windowDuration = null;
		windowDelay = null;
		// Unwrap an InvocationTargetException so the warning names the exception Poise itself
		// threw, not the reflection wrapper.
		Throwable cause = failure instanceof InvocationTargetException invoked
				&& invoked.getCause() != null ? invoked.getCause() : failure;
		ErBridge.warnOnce("poise", "Poise's weapon-tier API is incompatible; invaders swing without its poise window ("
				+ cause.getClass().getSimpleName() + ").");
	}

	private PoiseBridge() {
	}
}
