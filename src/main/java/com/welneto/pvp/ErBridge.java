package com.welneto.pvp;

import com.welneto.BksInvaders;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Reflective seam for the optional Armaments weapon mod ({@code er_animations} items,
 * {@code com.er.*} classes): its weapon types, assembled clips, heavy sets, combo-entry
 * markers and jump tunables.
 *
 * <p>Nothing here links to Armaments at compile time. Its presence is told by its item
 * registry class; every lookup then answers the fallback its caller gives, so invaders fight
 * with Epic Fight's own kits. A lookup asked while Armaments is loaded that finds no hook is
 * remembered once under its name and listed by {@link #missing()}.
 */
public final class ErBridge {
    private static final String ITEMS = "com.er.registry.ERItems";

    /** Keys already warned about; each key logs at most once per session. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /** Armaments names asked for that did not resolve. */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    /** -1 until checked, then 1 when Armaments is loaded, 0 otherwise. */
    private static int present = -1;

    /**
     * The combo counter lapses once control has been back this many ticks without a new
     * light, when Armaments gives no grace of its own.
     */
    private static final int COMBO_GRACE_TICKS = 10;

    private ErBridge() {}

    /**
     * The heavy set of a weapon: first and second heavy with their charge clips, the running
     * and airborne heavies, and the charge bounds in ticks. Any clip may be null.
     */
    public record HeavyClips(
        @Nullable AnimationManager.AnimationAccessor<? extends AttackAnimation> attack,
        @Nullable AnimationManager.AnimationAccessor<? extends AttackAnimation> second,
        @Nullable AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
        @Nullable AnimationManager.AnimationAccessor<? extends StaticAnimation> secondCharge,
        @Nullable AnimationManager.AnimationAccessor<? extends AttackAnimation> run,
        @Nullable AnimationManager.AnimationAccessor<? extends AttackAnimation> air,
        int minChargeTicks,
        int maxChargeTicks
    ) {}

    /** Logs {@code message} as a warning the first time {@code key} is seen. */
    public static void warnOnce(String key, String message) {
        if (WARNED.add(key)) BksInvaders.LOGGER.warn("[invaders] {}", message);
    }

    /** The Armaments names that were asked for and did not resolve, sorted; empty when none. */
    public static Collection<String> missing() {
        return Collections.unmodifiableSet(new TreeSet<>(MISSING));
    }

    private static boolean present() {
        // The lookup runs once; either outcome is cached for later calls.
        if (present < 0) {
            try {
                Class.forName(ITEMS, false, ErBridge.class.getClassLoader());
                present = 1;
            } catch (ClassNotFoundException | LinkageError absent) {
                present = 0;
            }
        }
        return present == 1;
    }

    /**
     * True when Armaments is loaded, after noting {@code name} as unresolved: no hook of that
     * name is bound, so the caller's fallback answers. Without Armaments nothing is asked.
     */
    private static boolean unresolved(String name) {
        if (!present()) return false;
        if (MISSING.add(name)) {
            warnOnce("armaments:" + name, "Armaments' " + name
                + " hook did not resolve; invaders use Epic Fight's own clips for it.");
        }
        return true;
    }

    // Weapon types. Only Armaments' own item types are flagged; any other item is not.

    public static boolean isGreataxe(Item item) {
        unresolved("isGreataxe");
        return false;
    }

    public static boolean isTachi(Item item) {
        unresolved("isTachi");
        return false;
    }

    public static boolean isClaymore(Item item) {
        unresolved("isClaymore");
        return false;
    }

    public static boolean isOurKatana(Item item) {
        unresolved("isOurKatana");
        return false;
    }

    public static boolean isColossal(ItemStack stack) {
        unresolved("isColossal");
        return false;
    }

    /** Whether the stack is an assembled Armaments weapon, whose grip follows its style. */
    public static boolean assembled(ItemStack stack) {
        if (stack.m_41619_()) return false;
        unresolved("assembled");
        return false;
    }

    /** The assembled clip with this label ("Crouch Attack", "Heavy 1 (Charged)" ...), or null. */
    @Nullable
    public static AnimationManager.AnimationAccessor<? extends AttackAnimation> assembledAttack(
        LivingEntityPatch<?> patch, Grip grip, String label) {
        unresolved("assembledAttack");
        return null;
    }

    /** The crouch attack of a family and grip, or null when there is none. */
    @Nullable
    public static AnimationManager.AnimationAccessor<? extends AttackAnimation> crouchAttack(
        WeaponFamily family, Grip grip) {
        unresolved("crouchAttack");
        return null;
    }

    /** The heavy set an innate skill carries for this grip, or null. */
    @Nullable
    public static HeavyClips heavyClips(@Nullable Object innateSkill, Grip grip) {
        if (innateSkill == null) return null;
        unresolved("heavyClips");
        return null;
    }

    /** The assembled weapon's heavy set, else {@code fallback}. */
    @Nullable
    public static HeavyClips assembledHeavies(LivingEntityPatch<?> patch, Grip grip,
        @Nullable HeavyClips fallback) {
        unresolved("assembledHeavies");
        return fallback;
    }

    // Combo-entry markers, compared by identity with a tick event's body. Null never matches.

    @Nullable
    public static Object enterAtAuto1() {
        unresolved("enterAtAuto1");
        return null;
    }

    @Nullable
    public static Object enterAtAuto2() {
        unresolved("enterAtAuto2");
        return null;
    }

    @Nullable
    public static Object enterByStance() {
        unresolved("enterByStance");
        return null;
    }

    /** The weapon's own guard-hit clip, or null so the category defaults answer. */
    @Nullable
    public static AnimationManager.AnimationAccessor<? extends StaticAnimation> guardHit(Item item) {
        unresolved("guardHit");
        return null;
    }

    /** Ticks of free control before the combo counter lapses. */
    public static int comboGraceTicks() {
        unresolved("comboGraceTicks");
        return COMBO_GRACE_TICKS;
    }

    /** Where a released charged clip starts, in seconds; 0 plays it from the start. */
    public static float assembledReleaseLink(
        AnimationManager.AnimationAccessor<? extends AttackAnimation> animation, int ticks) {
        unresolved("assembledReleaseLink");
        return 0.0F;
    }

    /** Part of the profile cache key for the wielder's blade; empty when there is one blade. */
    public static String bladeKey(LivingEntityPatch<?> patch) {
        unresolved("bladeKey");
        return "";
    }

    /** Whether every hit of this clip staggers long. */
    public static boolean alwaysLong(AttackAnimation animation) {
        unresolved("alwaysLong");
        return false;
    }

    /**
     * The growth of a heavy strike's blade: [0] length factor, [1] width and height factor;
     * null when the strike does not grow.
     */
    @Nullable
    public static double[] heavyStrike(LivingEntityPatch<?> patch, AttackAnimation animation) {
        unresolved("heavyStrike");
        return null;
    }

    /** Blocks added to a grown blade's half length. */
    public static double growthLengthBonus() {
        unresolved("growthLengthBonus");
        return 0.0D;
    }

    /** The jump tunable {@code key}, or {@code fallback}. */
    public static double jump(String key, double fallback) {
        unresolved("jump:" + key);
        return fallback;
    }
}
