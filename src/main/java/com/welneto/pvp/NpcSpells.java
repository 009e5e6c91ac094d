/*
 * Calls four static methods of an external casting class through reflection, so this code runs
 * without that class present. The nested Api class looks the methods up the first time one of its
 * fields is read. Every invocation goes through call, which returns null when a method is absent
 * or an earlier call has failed.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.DoublePredicate;

import net.minecraft.world.entity.LivingEntity;

/** Reflectively resolved bridge to Spellcraft's NPC casting API. */
final class NpcSpells {
    private static boolean failed;

    static boolean enabled() { return false; }

    private static final class Api {
        static final Method BEGIN;
        static final Method FULL;
        static final Method BUSY;
        static final Method CANCEL;

        static {
            // If any lookup fails, all four handles stay null, so the API is used as a whole or
            // not at all.
            Method begin = null;
            Method full = null;
            Method busy = null;
            Method cancel = null;
            try {
                Class<?> c = Class.forName("com.bk.spellcraft.spell.NpcCasting", false,
                        NpcSpells.class.getClassLoader());
                begin = c.getMethod("begin", LivingEntity.class, LivingEntity.class, String.class,
                        boolean.class, double.class, DoublePredicate.class);
                full = c.getMethod("forecast", LivingEntity.class, LivingEntity.class, String.class, boolean.class);
                busy = c.getMethod("busy", LivingEntity.class);
                cancel = c.getMethod("cancel", LivingEntity.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                cancel = null;
                busy = null;
                full = null;
                begin = null;
            }
            BEGIN = begin;
            FULL = full;
            BUSY = busy;
            CANCEL = cancel;
        }
    }

    private static Object call(Method m, Object... args) {
        // failed latches on the first invocation error, including an exception thrown inside the
        // target method, and after that every call returns null.
        if (m == null || failed) return null;
        try {
            return m.invoke(null, args);
        } catch (ReflectiveOperationException | LinkageError e) {
            failed = true;
            LogUtils.getLogger()
                    .warn("Spellcraft NPC API failed; NPC casting disabled until restart", e);
            return null;
        }
    }

    /**
     * A null or non-Boolean result counts as not busy.
     */
    static boolean busy(InvaderEntity self) { return Boolean.TRUE.equals(call(Api.BUSY, self)); }

    static void cancel(InvaderEntity self) { call(Api.CANCEL, self); }

    static double[] forecast(InvaderEntity self, LivingEntity target, String id, boolean charged) {
        // forecast and begin return without calling out when enabled() is false.
        if (!enabled()) return null;
        Object value = call(Api.FULL, self, target, id, charged);
        // Only a double array of exactly six values is accepted; anything else gives null.
        return value instanceof double[] d && d.length == 6 ? d : null;
    }

    static boolean begin(InvaderEntity self, LivingEntity target, String id, boolean charged) {
        if (!enabled()) return false;
        // Current mana is passed along, with spendMana supplied as the DoublePredicate argument.
        return Boolean.TRUE.equals(call(Api.BEGIN, self, target, id, charged, self.mana(),
                (DoublePredicate) self::spendMana));
    }
}
