/*
 * Asks the Epic Fight Addon, by reflection, whether its critical body-collision state applies to
 * an entity, and answers false whenever the hook is absent or fails. The method is looked up once,
 * on the first call. A failure during lookup or invocation clears it and logs a warning, after
 * which every call returns false.
 */
package com.welneto.compat;

import com.welneto.BksInvaders;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.Entity;

/** Guarded bridge to Epic Fight Addon's poise/cinematic body-collision state. */
public final class CriticalBodyCollision {
    /**
     * probed is set before the lookup, so the probe runs at most once even when it throws.
     */
    private static boolean probed;
    private static Method active;

    private CriticalBodyCollision() {}

    public static boolean active(Entity entity) {
        if (!probed) {
            probed = true;
            try {
                Class<?> api = Class.forName("com.epicfightaddon.event.CriticalBodyCollision",
                        false, CriticalBodyCollision.class.getClassLoader());
                Method candidate = api.getMethod("active", Entity.class);
                // A method with the wrong shape leaves active null without a warning.
                if (Modifier.isStatic(candidate.getModifiers())
                        && candidate.getReturnType() == boolean.class) {
                    active = candidate;
                }
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                // Addon or hook absent: the check stays off.
            } catch (RuntimeException | LinkageError error) {
                disable(error);
            }
        }
        if (active == null) {
            return false;
        }
        try {
            // A null return would fail unboxing and disable the hook like any other error.
            return (boolean) active.invoke(null, entity);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    private static void disable(Throwable error) {
        active = null;
        BksInvaders.LOGGER.warn("Poise cinematic collision hook unavailable; ordinary humanoid spacing remains active: {}",
                error.toString());
    }
}
