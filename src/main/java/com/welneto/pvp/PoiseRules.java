package com.welneto.pvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/**
 * Reflective bridge to Epic Poise ({@code epicfight_poise}). Every accessor falls back to a carried value or {@code NaN}
 * when Poise is absent or one of its members cannot be read.
 */
public final class PoiseRules {
	private PoiseRules() {}

	/** Poise's scale for a mob's weapon hit; replaced by Poise's own value when readable. */
	private static double mobWeaponScale = 0.5;

	/** Poise damage of an unarmed humanoid mob's hit; replaced by Poise's own value when readable. */
	private static double unarmedHumanoid = 30.0;

	/**
	 * Attribute behind the hit poise; a registry without it, or a body without an instance of it,
	 * reads as 0.
	 */
	private static final ResourceLocation POISE_DAMAGE = new ResourceLocation("epicfight_poise", "poise_damage");
	/** Poise's parry spark particle type. */
	private static final ResourceLocation PARRY_SPARK = new ResourceLocation("epicfight_poise", "parry_spark");

	/**
	 * Set before any lookup, so a failing lookup is never retried and later calls keep whatever
	 * was read up to that point.
	 */
	private static boolean resolved;
	private static @Nullable Capability<?> poiseCap;
	private static @Nullable Method currentPoise;
	private static @Nullable Method isWeapon;
	private static @Nullable Method attackMultiplier;
	/** {@code WeaponImpactConfig.resolveGuardClass(ItemStack)}: the guard class Poise applies to a held item. */
	private static @Nullable Method resolveGuardClass;
	/** {@code GuardHandler.staminaGuardDamage(LivingEntity)}: the stamina a blocked blow costs. */
	private static @Nullable Method staminaGuardDamage;
	/** {@code GuardHandler.punish(LivingEntity, GuardClass, boolean)}: Poise's block consequence. */
	private static @Nullable Method punish;
	/** {@code GuardClass.lockoutSeconds(double)}: Poise's guard-lockout formula. */
	private static @Nullable Method lockoutSeconds;
	/** {@code PoiseConfig.getOr(value, double)}: reads a config value with a default. */
	private static @Nullable Method configGetOr;
	private static @Nullable Class<?> configClass;
	/** Parry timing in ticks; replaced by Poise's own values when readable. */
	private static int parryStartup = 1;
	private static int parryWindow = 4;
	private static int parryFollowUp = 6;
	/** Number of spark particles per parry; replaced by Poise's own value when readable. */
	private static int sparkCount = 40;

	/** Poise's stamina damage for a parry; 0 when unreadable. */
	private static double parryStaminaDamage;
	/**
	 * Latches after one failed read, so every later call returns infinity without retrying the
	 * lookup.
	 */
	private static boolean dodgeCapFailed;
	private static @Nullable Field dodgeCap;

	/** The body's current poise pool, {@code NaN} when unreadable. */
	public static double currentPoise(LivingEntity body) {
		resolve();
		if (poiseCap == null || currentPoise == null) return Double.NaN;
		try {
			// A body without Poise's capability yields NaN rather than 0.
			Object cap = body.getCapability(poiseCap).resolve().orElse(null);
			return cap == null ? Double.NaN : ((Number) currentPoise.invoke(cap)).doubleValue();
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return Double.NaN;
		}
	}

	/**
	 * The poise a hit by {@code attacker} with {@code animation} pushes: the {@code poise_damage} attribute when the attacker
	 * holds a Poise weapon (scaled by the mob weapon scale for non-players), the unarmed-humanoid value plus the attribute for
	 * humanoid mobs without one, else 50 x impact plus the attribute; times the attack's {@code PoiseAttackMultipliers}
	 * factor. {@code NaN} when unreadable.
	 */
	public static double hitPoiseDamage(LivingEntity attacker, @Nullable DynamicAnimation animation) {
		resolve();
		if (isWeapon == null) return Double.NaN;
		try {
			double poise = attribute(attacker, POISE_DAMAGE);
			double base;
			if (Boolean.TRUE.equals(isWeapon.invoke(null, attacker.m_21205_().m_41720_()))) {
				// Players push the attribute unchanged; a mob with an attribute of 20 pushes 20 *
				// 0.5 = 10 under the carried scale.
				base = poise * (attacker instanceof Player ? 1.0 : mobWeaponScale);
			} else if (!(attacker instanceof Player) && EpicFightCapabilities.getEntityPatch(attacker, HumanoidMobPatch.class) != null) {
				base = unarmedHumanoid + poise;
			} else {
				AttributeInstance impact = attacker.m_21051_(EpicFightAttributes.IMPACT.get());
				// A missing impact attribute counts as 1.0; with impact 1.5 and an attribute of 4
				// the base is 1.5 * 50 + 4 = 79.
				base = (impact == null ? 1.0 : impact.m_22135_()) * 50.0 + poise;
			}
			// Without an animation or the multiplier method, the base is used unscaled.
			double mult = 1.0;
			if (animation != null && attackMultiplier != null) {
				mult = ((Number) attackMultiplier.invoke(null, attacker, animation)).doubleValue();
			}
			return base * mult;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return Double.NaN;
		}
	}

	/** Poise's mob weapon scale, or the carried 0.5 when unreadable. */
	public static double mobWeaponScale() {
		resolve();
		return mobWeaponScale;
	}

	/**
	 * What a guard is, read from one resolved Poise {@code GuardClass}. NONE carries the defaults used when no class
	 * resolves (boost 0.4, effectiveness 0.55).
	 */
	public record GuardValues(double boost, double effectiveness, double recovery, boolean shield, @Nullable Object handle) {
		/**
		 * The null handle makes boost(boolean) and effectiveness(boolean) always return the
		 * carried numbers.
		 */
		static final GuardValues NONE = new GuardValues(0.4, 0.55, 0.0, false, null);

		/** The guard's {@code effectiveBoost} for this block, else the carried boost. */
		public double boost(boolean parried) {
			return call("effectiveBoost", parried, boost);
		}

		/** The guard's {@code effectiveEffectiveness} for this block, else the carried effectiveness. */
		public double effectiveness(boolean parried) {
			return call("effectiveEffectiveness", parried, effectiveness);
		}

		/** The live value behind {@code handle}, else the carried one. */
		private double call(String name, boolean parried, double fallback) {
			if (handle == null) return fallback;
			try {
				// The method is looked up by name on the handle's runtime class on every call.
				return ((Number) handle.getClass().getMethod(name, boolean.class).invoke(handle, parried)).doubleValue();
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return fallback;
			}
		}
	}

	/**
	 * The guard Poise applies to the body: the off-hand item's class when it is a shield, else the main hand's class,
	 * else {@link GuardValues#NONE}.
	 */
	public static GuardValues guardFor(LivingEntity body) {
		resolve();
		if (resolveGuardClass == null) return GuardValues.NONE;
		try {
			ItemStack off = body.m_21206_();
			if (!off.m_41619_()) {
				GuardValues offClass = values(resolveGuardClass.invoke(null, off));
				// A non-shield off-hand class is ignored, so the main hand decides unless the off
				// hand holds a shield.
				if (offClass != null && offClass.shield()) return offClass;
			}
			GuardValues main = values(resolveGuardClass.invoke(null, body.m_21205_()));
			if (main != null) return main;
			return GuardValues.NONE;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return GuardValues.NONE;
		}
	}

	/** One resolved guard class, read by field and method name. */
	private static @Nullable GuardValues values(@Nullable Object guardClass) throws ReflectiveOperationException {
		// A null result means Poise gives the item no guard class.
		if (guardClass == null) return null;
		Class<?> type = guardClass.getClass();
		return new GuardValues(
				type.getField("guardBoost").getDouble(guardClass),
				type.getField("guardEffectiveness").getDouble(guardClass),
				type.getField("guardRecoveryModifier").getDouble(guardClass),
				Boolean.TRUE.equals(type.getMethod("isShield").invoke(guardClass)),
				guardClass);
	}

	/** The stamina Poise charges a guarder per blocked blow; {@code 6.0} when unreadable. */
	public static double staminaGuardDamage(@Nullable LivingEntity attacker) {
		resolve();
		if (staminaGuardDamage == null) return 6.0;
		try {
			return ((Number) staminaGuardDamage.invoke(null, attacker)).doubleValue();
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return 6.0;
		}
	}

	/**
	 * Runs Poise's guard punish for a block. Does nothing without Poise or a resolved guard class, and logs once if the
	 * call fails.
	 */
	public static void punish(LivingEntity attacker, GuardValues guard, boolean parried) {
		resolve();
		// Poise's punish needs a GuardClass, which only a resolved handle provides.
		if (punish == null || guard.handle() == null) return;
		try {
			punish.invoke(null, attacker, guard.handle(), parried);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ErBridge.warnOnce("poise:punish", "Poise's guard punish could not be run for an invader's block.");
		}
	}

	/** Guard-lockout ticks: Poise's {@code lockoutSeconds} for the guard's recovery, else 0.35 s plus the recovery. */
	public static int lockoutTicks(GuardValues guard) {
		resolve();
		// Fallback example: a recovery of 0.15 gives 0.5 s, which is 10 ticks.
		double seconds = 0.35 + guard.recovery();
		if (lockoutSeconds != null) {
			try {
				seconds = ((Number) lockoutSeconds.invoke(null, guard.recovery())).doubleValue();
			} catch (ReflectiveOperationException | RuntimeException ex) {
				// keeps the 0.35 + recovery fallback
			}
		}
		// Negative seconds clamp to 0; seconds are rounded to the nearest tick at 20 ticks per
		// second.
		return (int) Math.round(Math.max(0.0, seconds) * 20.0);
	}

	/** Poise's stamina damage for a parry. */
	public static double parryStaminaDamage() {
		resolve();
		return parryStaminaDamage;
	}

	/** Poise's parry timing in ticks: startup, window and follow-up. */
	public static int parryStartup() {
		resolve();
		return parryStartup;
	}

	public static int parryWindow() {
		resolve();
		return parryWindow;
	}

	public static int parryFollowUp() {
		resolve();
		return parryFollowUp;
	}

	/** Poise's config values, read live through its {@code getOr}, with the carried defaults as fallbacks. */
	public static double guardMoveSpeed() {
		return config("GUARD_MOVE_SPEED", 0.7);
	}

	public static double guardRegenMultiplier() {
		return config("REGEN_GUARD_HOLD_MULTIPLIER", 0.33);
	}

	public static double guardHitRegenDelay() {
		return config("REGEN_GUARD_HIT_DELAY", 1.0);
	}

	public static double staminaRegenPerTick() {
		return config("REGEN_FLAT_PER_TICK", 0.3);
	}

	public static double regenSwingFactor() {
		return config("REGEN_ATTACK_SWING_FACTOR", 1.85);
	}

	public static double regenAttackFlatDelay() {
		return config("REGEN_ATTACK_FLAT_DELAY", 0.0);
	}

	public static double regenDodgeDelay() {
		return config("REGEN_DODGE_DELAY", 0.75);
	}

	/**
	 * Spawns Poise's parry spark just in front of the defender's eyes, toward the attacker when there is one, else along
	 * the defender's look. Does nothing off the server or without the particle type.
	 */
	public static void parrySparks(LivingEntity defender, @Nullable LivingEntity attacker) {
		// Particles are sent only from a server level; client calls do nothing.
		if (!(defender.m_9236_() instanceof ServerLevel level)) return;
		ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(PARRY_SPARK);
		if (!(type instanceof SimpleParticleType spark)) return;
		resolve();
		Vec3 eye = defender.m_146892_();
		Vec3 toward = attacker == null ? defender.m_20154_()
				: attacker.m_146892_().m_82546_(eye).m_82541_();
		// 0.9 blocks ahead along the direction and 0.25 below eye height.
		Vec3 at = eye.m_82549_(toward.m_82490_(0.9)).m_82492_(0.0, 0.25, 0.0);
		// Spread is 0.06 on each axis and particle speed is 0.28.
		level.m_8767_(spark, at.f_82479_, at.f_82480_, at.f_82481_, sparkCount, 0.06, 0.06, 0.06, 0.28);
	}

	/**
	 * Poise's configured {@code DODGE_IFRAME_SECONDS}, rounded to whole ticks. Infinite when unreadable or invalid, so an
	 * unprovable grace fails a dodge.
	 */
	public static float dodgeIFrameSeconds() {
		resolve();
		if (dodgeCapFailed || configClass == null || configGetOr == null) return Float.POSITIVE_INFINITY;
		try {
			if (dodgeCap == null) {
				// Cached after the first successful lookup.
				dodgeCap = configClass.getField("DODGE_IFRAME_SECONDS");
			}
			Object value = dodgeCap.get(null);
			// The default of infinity means an unset value also fails a dodge.
			double seconds = ((Number) configGetOr.invoke(null, value, Double.POSITIVE_INFINITY)).doubleValue();
			if (!Double.isFinite(seconds) || seconds < 0.0) return Float.POSITIVE_INFINITY;
			// Rounded to whole ticks: 0.33 s is 6.6 ticks, so 7 ticks, which is 0.35 s.
			return Math.round(seconds * 20.0) * 0.05F;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
			dodgeCapFailed = true;
			return Float.POSITIVE_INFINITY;
		}
	}

	/** Reads one Poise config value through {@code getOr}, or the fallback when it cannot be read. */
	private static double config(String field, double fallback) {
		resolve();
		if (configClass == null || configGetOr == null) return fallback;
		try {
			Object value = configClass.getField(field).get(null);
			// A config value that is not set yet reads as null.
			return value == null ? fallback : ((Number) configGetOr.invoke(null, value, fallback)).doubleValue();
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return fallback;
		}
	}

	private static double attribute(LivingEntity body, ResourceLocation id) {
		Attribute poiseAttribute = ForgeRegistries.ATTRIBUTES.getValue(id);
		AttributeInstance instance = poiseAttribute == null ? null : body.m_21051_(poiseAttribute);
		return instance == null ? 0.0 : instance.m_22135_();
	}

	/**
	 * Synchronized so the static members are written by one caller only.
	 */
	private static synchronized void resolve() {
		if (resolved) return;
		resolved = true;
		try {
			Class<?> cap = Class.forName("com.epicfightaddon.capability.PoiseCapability");
			poiseCap = (Capability<?>) cap.getField("POISE_CAP").get(null);
			currentPoise = cap.getMethod("getCurrentPoise");
			Class<?> impact = Class.forName("com.epicfightaddon.config.WeaponImpactConfig");
			isWeapon = impact.getMethod("isWeapon", Item.class);
			resolveGuardClass = impact.getMethod("resolveGuardClass", ItemStack.class);
			Class<?> multipliers = Class.forName("com.epicfightaddon.api.PoiseAttackMultipliers");
			attackMultiplier = multipliers.getMethod("getFor", LivingEntity.class, DynamicAnimation.class);
			Class<?> handler = Class.forName("com.epicfightaddon.event.PoiseEventHandler");
			// A missing private constant keeps the current value instead of failing the block.
			mobWeaponScale = privateDouble(handler, "MOB_WEAPON_POISE_SCALE", mobWeaponScale);
			unarmedHumanoid = privateDouble(handler, "UNARMED_HUMANOID_POISE_DAMAGE", unarmedHumanoid);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
			ErBridge.warnOnce("poise:rules",
					"Poise's pool and hit sizes are not readable; invaders treat every hit as a stagger.");
			// Members read before the failure may stay set; clearing these two makes currentPoise
			// and hitPoiseDamage return NaN.
			poiseCap = null;
			isWeapon = null;
		}
		// Guard members are read on their own, so a failure here keeps the readings above.
		try {
			Class<?> guard = Class.forName("com.epicfightaddon.event.GuardHandler");
			Class<?> guardClass = Class.forName("com.epicfightaddon.config.GuardClass");
			// Read in order, so a failure partway keeps every reading made before it.
			parryStaminaDamage = guardClass.getField("PARRY_STAMINA_DAMAGE").getDouble(null);
			staminaGuardDamage = guard.getDeclaredMethod("staminaGuardDamage", LivingEntity.class);
			// These handler members are not public, so they need setAccessible before invoke.
			staminaGuardDamage.setAccessible(true);
			punish = guard.getDeclaredMethod("punish", LivingEntity.class, guardClass, boolean.class);
			punish.setAccessible(true);
			lockoutSeconds = guardClass.getMethod("lockoutSeconds", double.class);
			parryStartup = guard.getField("PARRY_STARTUP_TICKS").getInt(null);
			parryWindow = guard.getField("PARRY_WINDOW_TICKS").getInt(null);
			parryFollowUp = guard.getField("PARRY_FOLLOWUP_TICKS").getInt(null);
			Field count = guard.getDeclaredField("PARRY_SPARK_COUNT");
			count.setAccessible(true);
			sparkCount = count.getInt(null);
			configClass = Class.forName("com.epicfightaddon.config.PoiseConfig");
			// getOr's first parameter type is taken from GUARD_MOVE_SPEED's declared type, so
			// every config read goes through this one overload.
			configGetOr = configClass.getMethod("getOr", configClass.getField("GUARD_MOVE_SPEED").getType(),
					double.class);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
			// Any constant not read keeps its carried value.
			ErBridge.warnOnce("poise:guard",
					"Poise's guard is not fully readable; an invader's block falls back to plain numbers.");
		}
	}

	private static double privateDouble(Class<?> owner, String name, double fallback) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.getDouble(null);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return fallback;
		}
	}
}
