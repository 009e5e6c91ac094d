/*
 * Finds the built-in art id of a somber weapon in the approved pool and maps it to an art entry
 * the NPC art code can use. ownsArt checks WeaponPool's somber flag. nativeId calls
 * DefaultArts.forStack by reflection and caches the answer per item. entry passes that id through
 * the current ArtPolicy and keeps the result only if NpcArts reports it installed and fitting the
 * weapon.
 */
package com.welneto.compat;

import com.welneto.pvp.ArtPolicy;
import com.welneto.pvp.NpcArts;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Reads the native art key of somber weapons in the approved pool. */
public final class SomberArts {
    /**
     * The cache is keyed per Item, not per stack, and stores empty answers too, so a lookup that
     * failed for an item is never retried.
     */
    private static final Map<Item, String> DEFAULTS = new ConcurrentHashMap<>();
    private static Method lookup;
    private static boolean resolved;

    public static boolean ownsArt(ItemStack weapon) {
        WeaponPool.Entry entry = WeaponPool.active() ? WeaponPool.get(weapon) : null;

        return entry != null && entry.somber();
    }

    /** Native art id for the weapon's item, cached per item; empty when unavailable. */
    public static String nativeId(ItemStack weapon) {
        if (!ownsArt(weapon)) return "";

        return DEFAULTS.computeIfAbsent(weapon.m_41720_(), item -> {
            try {
                Method method;
                // The method is resolved at most once, under the class lock, even when several
                // items miss the cache together. resolved is set first, so a failed lookup leaves
                // lookup null and later calls return empty.
                synchronized (SomberArts.class) {
                    if (!resolved) {
                        resolved = true;
                        lookup = Class.forName("com.bk.arts.art.DefaultArts", false,
                                SomberArts.class.getClassLoader()).getMethod("forStack", ItemStack.class);
                    }
                    method = lookup;
                }
                // A fresh stack of the bare item is passed, so the answer depends only on the
                // item, matching the cache key. Non-String results become empty.
                Object value = method == null ? null : method.invoke(null, new ItemStack(item));
                return value instanceof String id ? id : "";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return "";
            }
        });
    }

    public static String entry(ItemStack weapon) {
        String id = nativeId(weapon);
        String entry = ArtPolicy.current().entry(id);

        // An empty policy entry, or one NpcArts does not accept for this weapon, yields empty.
        return !entry.isEmpty() && NpcArts.installed(entry) && NpcArts.fits(entry, weapon)
                ? entry : "";
    }

    private SomberArts() {}
}
