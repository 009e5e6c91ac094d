/*
 * Calls the Armaments mod's static ElementalRoster methods by reflection, so this mod works
 * whether that class is present or not. Two independent probes resolve the methods lazily: one for
 * isRetired and resolveAcquisition on Item, and one for resolveAcquisitionStack on ItemStack. Each
 * probe keeps its outcome in a three-valued int, and any later reflective failure sets that value
 * to -1 for the rest of the run. The public methods return their input unchanged, or false, for
 * items outside the er_animations namespace or when the matching API is off.
 */
package com.welneto.compat;

import com.welneto.BksInvaders;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Guarded bridge to Armaments' acquisition-roster API. */
public final class ArmamentsRoster {
    /**
     * 0 means not yet probed, 1 means both Item methods resolved with the expected static
     * signatures, and -1 means absent or failed. No code path moves it away from -1.
     */
    private static int state;
    private static Method retiredMethod;
    private static Method acquisitionMethod;
    /**
     * This takes the same three values as state but covers the stack method alone, so losing one
     * API does not disable the other.
     */
    private static int stackState;
    private static Method acquisitionStackMethod;

    private ArmamentsRoster() {}

    /**
     * Null and Items.f_41852_ are rejected before the registry lookup. Otherwise, only items whose
     * key yields the er_animations namespace pass.
     */
    private static boolean armaments(Item item) {
        return item != null && item != Items.f_41852_
                && BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("er_animations");
    }

    private static void probe() {
        if (state != 0) {
            return;
        }
        try {
            // Passing false means probing does not run the class's static initialiser.
            Class<?> api = Class.forName(
                    "com.er.weapon.ElementalRoster", false, ArmamentsRoster.class.getClassLoader());
            retiredMethod = api.getMethod("isRetired", Item.class);
            acquisitionMethod = api.getMethod("resolveAcquisition", Item.class);
            // A method that exists but returns another type, or is not static, is logged as a
            // failure. A missing class only sets -1 silently.
            if (retiredMethod.getReturnType() != boolean.class
                    || acquisitionMethod.getReturnType() != Item.class
                    || !Modifier.isStatic(retiredMethod.getModifiers())
                    || !Modifier.isStatic(acquisitionMethod.getModifiers())) {
                throw new NoSuchMethodException("Armaments roster API signatures");
            }
            state = 1;
        } catch (ClassNotFoundException absent) {
            state = -1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    private static void fail(Throwable error) {
        // Disables both Item methods at once; isRetired then returns false and resolveAcquisition
        // returns its argument.
        state = -1;
        BksInvaders.LOGGER.warn("Armaments roster API unavailable; new equipment retains legacy selection: {}",
                error.toString());
    }

    public static boolean isRetired(Item item) {
        if (!armaments(item)) {
            return false;
        }
        probe();
        if (state != 1) {
            return false;
        }
        try {
            // A null result would fail unboxing with NullPointerException, which the
            // RuntimeException catch turns into a disable.
            return (boolean) retiredMethod.invoke(null, item);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail(error);
            return false;
        }
    }

    public static Item resolveAcquisition(Item item) {
        if (!armaments(item)) {
            return item;
        }
        probe();
        if (state != 1) {
            return item;
        }
        try {
            Object resolved = acquisitionMethod.invoke(null, item);
            // A non-Item result or Items.f_41852_ counts as a failure: the API is disabled and the
            // original item is returned.
            if (!(resolved instanceof Item replacement) || replacement == Items.f_41852_) {
                throw new IllegalStateException("Armaments roster returned no acquisition item");
            }
            return replacement;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail(error);
            return item;
        }
    }

    private static void probeStack() {
        if (stackState != 0) {
            return;
        }
        try {
            Class<?> api = Class.forName(
                    "com.er.weapon.ElementalRoster", false, ArmamentsRoster.class.getClassLoader());
            acquisitionStackMethod = api.getMethod("resolveAcquisitionStack", ItemStack.class);
            if (acquisitionStackMethod.getReturnType() != ItemStack.class
                    || !Modifier.isStatic(acquisitionStackMethod.getModifiers())) {
                throw new NoSuchMethodException("Armaments stack roster API signature");
            }
            stackState = 1;
        } catch (ClassNotFoundException absent) {
            stackState = -1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            failStack(error);
        }
    }

    private static void failStack(Throwable error) {
        stackState = -1;
        BksInvaders.LOGGER.warn(
                "Armaments stack roster API unavailable; generated equipment keeps its legacy stack: {}",
                error.toString());
    }

    public static ItemStack resolveAcquisitionStack(ItemStack stack) {
        // Null stacks and stacks where m_41619_() is true are returned as given, before any
        // probing.
        if (stack == null || stack.m_41619_() || !armaments(stack.m_41720_())) {
            return stack;
        }
        probeStack();
        if (stackState != 1) {
            return stack;
        }
        try {
            // stack.m_41777_() is passed instead of stack itself. An empty or non-ItemStack result
            // disables the stack API and returns the input.
            Object resolved = acquisitionStackMethod.invoke(null, stack.m_41777_());
            if (!(resolved instanceof ItemStack replacement) || replacement.m_41619_()) {
                throw new IllegalStateException("Armaments roster returned no acquisition stack");
            }
            return replacement;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            failStack(error);
            return stack;
        }
    }
}
