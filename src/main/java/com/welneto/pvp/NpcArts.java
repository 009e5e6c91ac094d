/*
 * Decides whether an art may be used with a weapon and whether its clip is registered. fits checks
 * the current ArtPolicy rule, a non-empty weapon and a single-item limit for one art, then asks an
 * external catalogue class, found by reflection, whether the art is allowed on the weapon.
 * installed checks that the policy's animation key resolves to an action animation.
 */
package com.welneto.pvp;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class NpcArts {
    private static Method allowedOn;
    private static boolean resolved;

    public static boolean fits(String id, ItemStack weapon) {
        var art = ArtPolicy.current().art(id);
        if (art == null || !art.rule().allowed() || weapon.m_41619_()) return false;
        if (art.rule().id().equals("waterfowl_dance")
                && !BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_()).toString().equals("er_animations:hand_of_malenia")) return false;
        try {
            // resolved is set before the lookup, so a missing catalogue is looked up only once;
            // allowedOn then stays null and later calls return false.
            if (!resolved) {
                resolved = true;
                var catalogue = Class.forName("com.bk.arts.scroll.ArtCatalogue", false, NpcArts.class.getClassLoader());
                allowedOn = catalogue.getMethod("allowedOn", String.class, ItemStack.class);
            }
            return allowedOn != null && Boolean.TRUE.equals(
                    allowedOn.invoke(null, "bks_weapon_arts:" + art.rule().id(), weapon));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    public static boolean installed(String id) {
        String entry = ArtPolicy.current().entry(id);
        // An empty entry from the policy means no clip is configured.
        if (entry.isEmpty()) return false;
        try {
            AnimationManager.AnimationAccessor<StaticAnimation> clip = AnimationManager.byKey(entry);
            return clip != null && clip.get() instanceof ActionAnimation;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    private NpcArts() {}
}
