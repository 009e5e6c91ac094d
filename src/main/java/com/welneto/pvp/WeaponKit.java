package com.welneto.pvp;

import com.welneto.BksInvaders;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.Style;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * Reads a weapon's own authored moves out of Epic Fight, so an invader can swing them.
 *
 * <p>The per-style move lists are read by reflection from {@code WeaponCapability}'s
 * {@code autoAttackMotions} field. If that field can't be reached, a warning is logged once and
 * every invader falls back to Epic Fight's basic combo.
 */
public final class WeaponKit {

    /** Name of the per-style move-list field in {@code WeaponCapability}. */
    private static final String FIELD = "autoAttackMotions";

    /**
     * These hold process-wide state. Once resolved is set, a failed lookup stays null and later
     * calls fall back without retrying.
     */
    @Nullable private static Field field;
    private static boolean resolved;
    private static boolean warned;

    /**
     * The held weapon's combo for the wielder's current style (falling back to the common style),
     * or Epic Fight's basic combo when the weapon has none.
     */
    public static List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> comboOf(LivingEntityPatch<?> patch) {
        // Only the main hand is read; the off-hand weapon never sets the combo.
        CapabilityItem held = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        if (held instanceof WeaponCapability weapon) {
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> own = lookUp(weapon, patch);
            // An empty own list counts as none, so the basic combo is used.
            if (own != null && !own.isEmpty()) return own;
        }
        return CapabilityItem.getBasicAutoAttackMotion();
    }

    /**
     * A copy of the held weapon's one-handed combo, or an empty list when the weapon has none or
     * the field can't be read.
     */
    public static List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> oneHandCombo(LivingEntityPatch<?> patch) {
        Field f = resolve();
        CapabilityItem held = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        // With the field out of reach this returns empty, not the basic combo, unlike comboOf.
        if (f == null || !(held instanceof WeaponCapability)) return List.of();
        try {
            @SuppressWarnings("unchecked")
            Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>>
                    styles = (Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>>) f.get(held);
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo =
                    styles == null ? null : styles.get(CapabilityItem.Styles.ONE_HAND);
            // The copy keeps callers from touching the weapon's stored list. A null element makes
            // List.copyOf throw, which the catch turns into an empty list and a warning.
            return combo == null ? List.of() : List.copyOf(combo);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(e.toString());
            return List.of();
        }
    }

    /**
     * Whether the held weapon has a non-empty combo of its own for the wielder's style, rather than
     * relying on Epic Fight's basic combo.
     */
    public static boolean hasOwnCombo(LivingEntityPatch<?> patch) {
        CapabilityItem held = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        if (held instanceof WeaponCapability weapon) {
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> own = lookUp(weapon, patch);
            return own != null && !own.isEmpty();
        }
        return false;
    }

    /**
     * The same combo minus its last two swings, as a ground chain, keeping at least the first swing.
     */
    public static List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> groundChainOf(LivingEntityPatch<?> patch) {
        List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> all = comboOf(patch);
        // Sizes give 5 → 3 swings, 3 → 1, 2 → 1, 1 → 1. The min below turns size 0 into an empty
        // chain.
        int chain = Math.max(1, all.size() - 2);            // never fewer than one
        // subList returns a view backed by the combo list, not a copy.
        return all.subList(0, Math.min(chain, all.size()));
    }

    /**
     * The second-to-last swing of the combo, used as the dash attack, or null when the combo has
     * fewer than two swings.
     */
    @Nullable
    public static AnimationManager.AnimationAccessor<? extends AttackAnimation> dashOf(LivingEntityPatch<?> patch) {
        List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> all = comboOf(patch);
        // With 5 swings the chain is 0–2, the dash 3 and the jump 4. With 2 swings the dash is
        // swing 0, the same as the chain's only swing.
        return all.size() >= 2 ? all.get(all.size() - 2) : null;
    }

    /**
     * The last swing of the combo, used as the jump attack, or null when the combo is empty.
     */
    @Nullable
    public static AnimationManager.AnimationAccessor<? extends AttackAnimation> jumpOf(LivingEntityPatch<?> patch) {
        List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> all = comboOf(patch);
        // A one-swing combo gives that swing as the jump and no dash.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** {@code weapon}'s combo for the wielder's current style (or the common style), as a read-only view. */
    @SuppressWarnings("unchecked")
    @Nullable
    private static List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> lookUp(
            WeaponCapability weapon, LivingEntityPatch<?> patch) {
        Field f = resolve();
        if (f == null) return null;
        try {
            Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>>
                    byStyle = (Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>>) f.get(weapon);
            // An empty map returns null, so comboOf uses the basic combo.
            if (byStyle == null || byStyle.isEmpty()) return null;
            Style style = weapon.getStyle(patch);
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> found = byStyle.get(style);
            if (found == null) found = byStyle.get(CapabilityItem.Styles.COMMON);
            // This is a read-only view, so later changes to the weapon's list show through it.
            return found == null ? null : Collections.unmodifiableList(found);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(e.toString());
            return null;
        }
    }

    /** The resolved field, or null when it can't be found; callers then fall back to the basic combo. */
    @Nullable
    private static synchronized Field resolve() {
        // resolved is set before the attempt, so a failure is tried and warned about only once.
        // synchronized keeps two threads from resolving at once.
        if (resolved) return field;
        resolved = true;
        try {
            Field f = WeaponCapability.class.getDeclaredField(FIELD);
            f.setAccessible(true);
            field = f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(e.toString());
            field = null;
        }
        return field;
    }

    private static void warnOnce(String detail) {
        // One flag covers every failure in this class, so only the first reflective failure of the
        // process is logged, whichever field it came from.
        if (!warned) {
            warned = true;
            BksInvaders.LOGGER.warn("Could not read a weapon's own moveset ({}); invaders will swing Epic Fight's basic combo instead.", detail);
        }
    }

    // ========================================================================
    // Innate skills — read by reflection from WeaponCapability's innateSkill field.
    // ========================================================================

    /**
     * The innate skill the held weapon grants for {@code stack} in the wielder's current style
     * (or the common style), or null when it has none or the field can't be read.
     */
    @Nullable
    public static Object innateSkillOf(LivingEntityPatch<?> patch, ItemStack stack) {
        CapabilityItem held = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        if (!(held instanceof WeaponCapability weapon)) return null;
        try {
            // Unlike the move-list field, this one is looked up again on every call, and not
            // cached.
            Field f = WeaponCapability.class.getDeclaredField("innateSkill");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Style, Function<ItemStack, ?>> byStyle =
                    (Map<Style, Function<ItemStack, ?>>) f.get(weapon);
            if (byStyle == null) return null;
            Function<ItemStack, ?> fn = byStyle.get(weapon.getStyle(patch));
            if (fn == null) fn = byStyle.get(CapabilityItem.Styles.COMMON);
            // An exception thrown by the skill function is caught below and gives null, with the
            // shared one-time warning.
            return fn == null ? null : fn.apply(stack);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce(e.toString());
            return null;
        }
    }

    private WeaponKit() {}
}
