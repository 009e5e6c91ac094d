/*
 * Bridges roll and dodge behaviour to optional hook classes that are looked up by name through
 * reflection, and falls back to built-in Epic Fight rolls or fixed timing constants when a hook is
 * absent or fails. select picks a roll clip from the angle of the input. profile turns a clip into
 * RollWindows. canLeaveRoll and leaveRoll compare the primary layer's play time against those
 * windows. The gate methods turn hook results into booleans or tick counts. All state lives in
 * static concurrent caches: method lookups keyed by owner and name, per-clip profiles and roll
 * dimensions, and timing constants.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoublePredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

final class MobilityBridge {
    /**
     * These class names are resolved only through invoke, so when the classes are not loaded the
     * calls return null and each caller's fallback runs.
     */
    private static final String RUNTIME = "com.epicfightaddon.api.RollRuntime";
    private static final String MEDIUM = "com.epicfightaddon.animation.MediumRollAnimations";

    // Reflective lookups are cached by "owner#name"; an empty entry marks a missing or failed hook.
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    /**
     * A failed constant lookup throws inside computeIfAbsent, so no entry is stored and the next
     * call tries again.
     */
    private static final Map<String, Integer> CONSTANTS = new ConcurrentHashMap<>();
    /**
     * Empty Optionals are cached as well, so each clip is read once and a clip without a profile
     * is not read again.
     */
    private static final Map<StaticAnimation, Optional<RollWindows>> PROFILES = new ConcurrentHashMap<>();
    private static final Map<StaticAnimation, Optional<EntityDimensions>> ROLL_DIMENSIONS =
        new ConcurrentHashMap<>();
    private static final EquipmentSlot[] ARMOUR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private MobilityBridge() {}

    /**
     * Only dodge clips are inspected; other clips, and dodge clips without a resize event, return
     * the fallback. The f_20378_ value is taken from the cached dimensions.
     */
    static double rollHeight(StaticAnimation animation, double fallback) {
        if (!(animation instanceof DodgeAnimation)) return fallback;
        EntityDimensions size = ROLL_DIMENSIONS.computeIfAbsent(animation,
            value -> Optional.ofNullable(readRollDimensions(value))).orElse(null);
        return size == null ? fallback : size.f_20378_;
    }

    // Looks for the tick event that resizes the bounding box and returns its dimensions.
    private static EntityDimensions readRollDimensions(StaticAnimation animation) {
        try {
            // The private "event" field is read so the event body can be compared by reference
            // with RESIZE_BOUNDING_BOX. Any reflective or runtime failure ends in null, which
            // rollHeight then caches as empty.
            Field body = AnimationEvent.class.getDeclaredField("event");
            body.setAccessible(true);
            for (AnimationEvent<?, ?> event : animation.getProperty(
                AnimationProperty.StaticAnimationProperty.TICK_EVENTS).orElse(List.of())) {
                // The first simple event that uses the resize source and whose first parameter is
                // an EntityDimensions wins; events carrying any other parameter are skipped.
                if (!(event instanceof AnimationEvent.SimpleEvent)
                    || body.get(event) != Animations.ReusableSources.RESIZE_BOUNDING_BOX
                    || event.getParameters() == null) continue;
                if (event.getParameters().first() instanceof EntityDimensions size) return size;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return null;
    }

    record Selection(
        AnimationManager.AnimationAccessor<? extends StaticAnimation> animation,
        float modelYaw
    ) {}

    /**
     * Thresholds are inclusive at 67.5 and exclusive at 112.5. For example, relative 120 gives 1
     * and facing yaw+180, -80 gives 2 and yaw+90, 80 gives 3 and yaw-90, and 30 gives 0 with yaw
     * unchanged.
     */
    static Selection select(LivingEntityPatch<?> patch, float yaw, float relative) {
        // 0 = forward, 1 = backward, 2 and 3 = sideways depending on the sign of the relative angle
        int direction = Math.abs(relative) > 112.5F ? 1
            : Math.abs(relative) >= 67.5F ? relative < 0.0F ? 2 : 3 : 0;
        // The NPC runtime hook is asked first and is passed the light-armour flag. When it yields
        // null, the MEDIUM selector is tried with the direction alone.
        Object selected = invoke(RUNTIME, "selectNpc",
            new Class<?>[] {LivingEntityPatch.class, int.class, boolean.class}, patch, direction,
            lightArmour((LivingEntity)patch.getOriginal()));
        if (selected == null) {
            selected = invoke(MEDIUM, "select", new Class<?>[] {int.class}, direction);
        }
        // A hook result is accepted only if it is an accessor resolving to a StaticAnimation,
        // which keeps the unchecked cast below sound.
        if (selected instanceof AnimationManager.AnimationAccessor<?> accessor
            && accessor.get() instanceof StaticAnimation) {
            float facing = yaw + (direction == 1 ? 180.0F
                : direction == 2 ? 90.0F : direction == 3 ? -90.0F : 0.0F);
            @SuppressWarnings("unchecked")
            var cast = (AnimationManager.AnimationAccessor<? extends StaticAnimation>)accessor;
            return new Selection(cast, facing);
        }
        // The built-in fallback has no sideways clips, so relative angles from 67.5 to 112.5 get
        // the forward roll with the yaw unchanged.
        boolean back = Math.abs(relative) > 112.5F;
        return new Selection(back ? Animations.BIPED_ROLL_BACKWARD : Animations.BIPED_ROLL_FORWARD,
            back ? yaw + 180.0F : yaw);
    }

    /**
     * The profile of the clip already playing comes first. Otherwise, a player whose dodge skill
     * the PoiseRollSkills hook reports as managed gets the profile of the runtime's forward (0)
     * selection. An InvaderEntity gets the profile of a forward select, and every other case gets
     * null.
     */
    static RollWindows expectedProfile(LivingEntityPatch<?> patch) {
        if (patch == null) return null;
        RollWindows playing = profile(current(patch));
        if (playing != null) return playing;
        if (patch instanceof PlayerPatch<?> player) {
            SkillContainer slot = player.getSkill(SkillSlots.DODGE);
            if (slot == null || slot.getSkill() == null
                || !Boolean.TRUE.equals(invoke(
                    "com.epicfightaddon.skill.PoiseRollSkills", "isManaged",
                    new Class<?>[] {Skill.class}, slot.getSkill()))) {
                return null;
            }
            Object selected = invoke(RUNTIME, "selectPlayer",
                new Class<?>[] {PlayerPatch.class, int.class}, player, 0);
            return selected instanceof AssetAccessor<?> accessor
                && accessor.get() instanceof StaticAnimation clip ? profile(clip) : null;
        }
        if (patch.getOriginal() instanceof InvaderEntity) {
            Selection selected = select(patch, 0.0F, 0.0F);
            return selected == null ? null : profile(selected.animation().get());
        }
        return null;
    }

    /**
     * Invader cosmetic armour replaces the equipped stack for a slot whenever the cosmetic stack's
     * m_41619_ check is false, and stacks for which m_41619_ is true are skipped. Only f_22284_
     * modifiers are passed to RollArmour, with the operation encoded as 0 for ADDITION, 1 for
     * MULTIPLY_BASE and 2 for MULTIPLY_TOTAL.
     */
    private static boolean lightArmour(LivingEntity entity) {
        RollArmour armor = new RollArmour();
        for (EquipmentSlot slot : ARMOUR_SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            if (entity instanceof InvaderEntity invader
                && !invader.cosmeticArmour(slot).m_41619_()) {
                stack = invader.cosmeticArmour(slot);
            }
            if (stack.m_41619_()) continue;
            stack.m_41638_(slot).forEach((attribute, modifier) -> {
                if (attribute != Attributes.f_22284_) return;
                double amount = modifier.m_22218_();
                int i = switch (modifier.m_22217_()) {
                    case ADDITION -> 0;
                    case MULTIPLY_BASE -> 1;
                    case MULTIPLY_TOTAL -> 2;
                };
                armor.add(amount, i);
            });
        }
        return armor.light();
    }

    /**
     * Returns null for a null clip without touching the cache.
     */
    static RollWindows profile(StaticAnimation animation) {
        if (animation == null) return null;
        return PROFILES.computeIfAbsent(animation,
            clip -> Optional.ofNullable(readProfile(clip))).orElse(null);
    }

    /**
     * The runtime profile is read through no-argument accessors. When repeatTicks or jumpTicks is
     * missing it falls back to actionTicks, and a missing secondaryAttackTicks falls back to
     * attackTicks, so a profile with actionTicks 12 and no jumpTicks gets a jump window of 12. A
     * failure here warns once and returns null without trying the constants.
     */
    private static RollWindows readProfile(StaticAnimation animation) {
        Object profile = invoke(RUNTIME, "profile", new Class<?>[] {StaticAnimation.class}, animation);
        if (profile != null) {
            try {
                return RollWindows.ticks(
                    number(profile, "invulnerableTicks"),
                    number(profile, "actionTicks"),
                    number(profile, "movementTicks"),
                    number(profile, "attackTicks"),
                    number(profile, "guardTicks"),
                    optionalNumber(profile, "repeatTicks", "actionTicks"),
                    optionalNumber(profile, "jumpTicks", "actionTicks"),
                    optionalNumber(profile, "secondaryAttackTicks", "attackTicks"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                ErBridge.warnOnce("roll.profile",
                    "Shared roll profile is incompatible; unsafe roll-catch predictions are disabled.");
            }
            return null;
        }
        // The accessor is checked first so getRegistryName is only asked of registered clips.
        ResourceLocation id = animation.getAccessor() == null
            ? null : animation.getRegistryName();
        // Without a runtime profile, only the four medium roll clips in the epicfight_poise
        // namespace get windows; every other clip has none.
        if (id == null || !"epicfight_poise".equals(id.m_135827_())
            || !id.m_135815_().matches("biped/skill/biped_roll_medium_(forward|backward|left|right)")) {
            return null;
        }
        // constant wraps a missing class or field in IllegalStateException, which lands here and
        // yields null.
        try {
            return RollWindows.ticks(
                constant("INVULNERABLE_TICKS"), constant("ACTION_TOTAL_TICKS"),
                constant("MOVEMENT_TOTAL_TICKS"), constant("ATTACK_TOTAL_TICKS"),
                constant("GUARD_TOTAL_TICKS"));
        } catch (RuntimeException failure) {
            return null;
        }
    }

    /**
     * Looks only at the primary layer (getPlayerFor(null)) and yields null when it is empty,
     * finished, or has no real animation.
     */
    static StaticAnimation current(LivingEntityPatch<?> patch) {
        if (patch == null || patch.getAnimator() == null) return null;
        AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
        return clock == null || clock.isEmpty() || clock.isEnd()
            || clock.getRealAnimation() == null ? null : (StaticAnimation)clock.getRealAnimation().get();
    }

    enum Cancel { REPEAT, JUMP, MOVE, ATTACK, SECONDARY_ATTACK, GUARD }

    /**
     * Returns false unless the current clip has windows and is not in a link animation. Play time
     * is the transition time plus elapsed time; for instance, 0.44999 against a deadline of 0.45
     * still passes because of the 1e-5 margin that absorbs float rounding.
     */
    static boolean canLeaveRoll(LivingEntityPatch<?> patch, Cancel cancel) {
        StaticAnimation animation = current(patch);
        RollWindows windows = profile(animation);
        if (windows == null) return false;
        // The clock is non-null here because windows are only found when current returned a clip.
        AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
        if (clock.getAnimation().get().isLinkAnimation()) return false;
        float total = animation.getTransitionTime() + clock.getElapsedTime();
        float deadline = switch (cancel) {
            case REPEAT -> windows.repeat();
            case JUMP -> windows.jump();
            case MOVE -> windows.movement();
            case ATTACK -> windows.attack();
            case SECONDARY_ATTACK -> windows.secondaryAttack();
            case GUARD -> windows.guard();
        };
        return total + 1.0E-5F >= deadline;
    }

    /**
     * Stops the primary layer's real animation only when the window allows it, then refreshes
     * entity state so it reflects the stop.
     */
    static void leaveRoll(LivingEntityPatch<?> patch, Cancel cancel) {
        if (!canLeaveRoll(patch, cancel)) return;
        patch.stopPlaying(patch.getAnimator().getPlayerFor(null).getRealAnimation());
        patch.updateEntityState();
    }

    /**
     * Each hook gate below counts only Boolean.TRUE, so a missing or failing hook means not
     * blocked.
     */
    static boolean recoveringKnockdown(LivingEntityPatch<?> patch) {
        return Boolean.TRUE.equals(invoke(
            "com.epicfightaddon.api.KnockdownRecovery", "attackBlocked",
            new Class<?>[] {LivingEntityPatch.class}, patch));
    }

    /**
     * Blocks only while recovery is active and canRoll is not TRUE, so an active recovery with no
     * canRoll hook blocks rolling.
     */
    static boolean knockdownRollBlocked(LivingEntityPatch<?> patch) {
        if (!Boolean.TRUE.equals(invoke(
            "com.epicfightaddon.api.KnockdownRecovery", "active",
            new Class<?>[] {LivingEntityPatch.class}, patch))) return false;
        return !Boolean.TRUE.equals(invoke(
            "com.epicfightaddon.api.KnockdownRecovery", "canRoll",
            new Class<?>[] {LivingEntityPatch.class}, patch));
    }

    static boolean dodgeBlocked(LivingEntityPatch<?> patch) {
        return Boolean.TRUE.equals(invoke("com.er.combat.AttackDodgeGate", "blocked",
            new Class<?>[] {LivingEntityPatch.class}, patch));
    }

    /**
     * Three-valued: null when the hook is missing or returns something other than a Boolean.
     */
    static Boolean jumpAllowed(LivingEntityPatch<?> patch) {
        Object result = invoke("com.er.combat.AttackJumpGate", "allowed",
            new Class<?>[] {LivingEntityPatch.class}, patch);
        return result instanceof Boolean value ? value : null;
    }

    static boolean attackBlocked(LivingEntityPatch<?> patch) {
        return patch != null && Boolean.TRUE.equals(invoke(
            "com.epicfightaddon.animation.MediumRollAttackGate", "blocked",
            new Class<?>[] {LivingEntity.class}, patch.getOriginal()));
    }

    /**
     * A Boolean from the runtime wins; otherwise the medium-roll attack gate decides.
     */
    static boolean secondaryAttackBlocked(LivingEntityPatch<?> patch) {
        if (patch == null) return false;
        Object result = invoke(RUNTIME, "secondaryAttackBlocked",
            new Class<?>[] {LivingEntity.class}, patch.getOriginal());
        return result instanceof Boolean blocked
            ? blocked : attackBlocked(patch);
    }

    /**
     * Returns 0 when nothing plays, during a link animation, or when the hook gives no number;
     * negative results are clamped to 0.
     */
    static int remainingAttackDelay(LivingEntityPatch<?> patch, int delayTicks) {
        StaticAnimation animation = current(patch);
        if (animation == null) return 0;
        AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
        double elapsed = clock.getElapsedTime();
        if (clock.getAnimation().get().isLinkAnimation()) return 0;
        // The chain state is sampled at the next float above the given time, so a state that
        // begins exactly at that time is seen as open.
        DoublePredicate chain = time -> Boolean.TRUE.equals(animation.getState(
            EfCompat.CHAIN_OPEN, patch, Math.nextUp((float)time)));
        Object ticks = invoke("com.er.combat.AttackDodgeTiming", "remainingTicks",
            new Class<?>[] {
                double.class, double.class, double.class, int.class, DoublePredicate.class
            }, elapsed, (double)animation.getTotalTime(), (double)animation.getPlaySpeed(patch, animation),
            delayTicks, chain);
        return ticks instanceof Number value ? Math.max(0, value.intValue()) : 0;
    }

    /**
     * Converts runtime ticks at 20 per second, so 30 ticks gives 1.5. A negative or missing value
     * gives NaN.
     */
    static float protectionAge(LivingEntityPatch<?> patch, StaticAnimation animation) {
        Object ticks = invoke(RUNTIME, "elapsedTicks", new Class<?>[] {
            LivingEntityPatch.class, StaticAnimation.class
        }, patch, animation);
        return ticks instanceof Number value && value.longValue() >= 0L
            ? value.longValue() / 20.0F : Float.NaN;
    }

    /**
     * During a link animation the raw elapsed time is returned. Otherwise the elapsed time is
     * scaled by speed, so transition 0.1, elapsed 0.6 and speed 1.5 give 0.1 + 0.4 = 0.5.
     */
    static float observedAge(LivingEntityPatch<?> patch, StaticAnimation animation) {
        AnimationPlayer clock = patch.getAnimator().getPlayerFor(null);
        if (clock.getAnimation().get().isLinkAnimation()) return clock.getElapsedTime();
        return animation.getTransitionTime()
            + clock.getElapsedTime() / playbackSpeed(patch, animation);
    }

    /**
     * Non-finite or non-positive speeds become 1.0, which keeps the division in observedAge
     * finite.
     */
    static float playbackSpeed(LivingEntityPatch<?> patch, StaticAnimation animation) {
        try {
            float speed = animation.getPlaySpeed(patch, animation);
            return Float.isFinite(speed) && speed > 0.0F ? speed : 1.0F;
        } catch (RuntimeException | LinkageError unavailable) {
            return 1.0F;
        }
    }

    /**
     * A missing accessor becomes NoSuchMethodException so readProfile treats it like any other
     * reflective failure.
     */
    private static int number(Object profile, String name) throws ReflectiveOperationException {
        Method method = method(profile.getClass().getName(), name, new Class<?>[0]);
        if (method == null) throw new NoSuchMethodException(name);
        return ((Number)method.invoke(profile)).intValue();
    }

    /**
     * The fallback accessor is read instead of the named one whenever the named one cannot be
     * found.
     */
    private static int optionalNumber(Object profile, String name, String fallback)
        throws ReflectiveOperationException {
        return number(profile, method(profile.getClass().getName(), name, new Class<?>[0]) == null
            ? fallback : name);
    }

    private static int constant(String field) {
        return CONSTANTS.computeIfAbsent(field, name -> {
            try {
                return Class.forName("com.epicfightaddon.animation.MediumRollTiming")
                    .getField(name).getInt(null);
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException(failure);
            }
        });
    }

    /**
     * The cache key leaves out parameter types, so the first lookup for an owner and name fixes
     * the entry for all later calls with that pair.
     */
    private static Method method(String owner, String name, Class<?>[] parameters) {
        return METHODS.computeIfAbsent(owner + "#" + name, key -> {
            try {
                return Optional.of(Class.forName(owner).getMethod(name, parameters));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                return Optional.<Method>empty();
            }
        }).orElse(null);
    }

    /**
     * Calls static methods only. After a failure, the entry is replaced with empty so the hook is
     * never tried again, a single warning is logged under the same key, and null is returned.
     */
    private static Object invoke(String owner, String name, Class<?>[] parameters, Object... args) {
        Method method = method(owner, name, parameters);
        if (method == null) return null;
        try {
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            METHODS.put(owner + "#" + name, Optional.<Method>empty());
            ErBridge.warnOnce(owner + "#" + name,
                "Shared movement hook " + name + " failed; using compatible movement rules.");
            return null;
        }
    }
}
