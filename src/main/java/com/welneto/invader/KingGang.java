/*
 * Turns a grand-fort profile such as "grand_fort/elite" into a dressed resident. The text after
 * the prefix must be one of five roles. The king is outfitted by BanditKing, and every other role
 * gets a saved-band stand loadout plus a fixed display name. Each accepted invader is then put
 * into the stand activity and tagged in persistent data with its band and role.
 */
package com.welneto.invader;

import com.welneto.entity.InvaderEntity;

import java.util.Set;

import net.minecraft.network.chat.Component;

/** Grand-fort profiles for the Bandit King and his resident band. */
public final class KingGang {
    public static final String PREFIX = "grand_fort/";
    public static final String BAND = "bandit_king";

    /** Dresses a grand-fort resident; false when the profile is not a known grand-fort role. */
    public static boolean dress(InvaderEntity invader, String profile) {
        if (!profile.startsWith(PREFIX)) return false;
        String role = profile.substring(PREFIX.length());
        // An unknown role returns false before the invader is changed in any way.
        if (!Set.of("king", "weak_chief", "chief", "elite", "bandit").contains(role)) return false;
        if (role.equals("king")) {
            BanditKing.dress(invader, invader.m_217043_());
        } else {
            // Only "chief" is renamed, to regular_chief; weak_chief, elite and bandit keep their
            // own name, so "grand_fort/elite" loads ".../elite/stand".
            SavedBands.dress(invader, "saved_band/band_1791792077334/"
                    + (role.equals("chief") ? "regular_chief" : role) + "/stand");
            invader.m_6593_(Component.m_237113_(switch (role) {
                case "weak_chief" -> "Bandit Weak Chief";
                case "chief" -> "Bandit Chief";
                case "elite" -> "Bandit Elite";
                default -> "King's Bandit";
            }));
        }
        invader.banditLife().activity("stand");
        invader.getPersistentData().m_128359_("bks_resident_band", BAND);
        invader.getPersistentData().m_128359_("bks_resident_role", role);
        invader.getPersistentData().m_128379_("bks_grand_fort_resident", true);
        return true;
    }

    private KingGang() {}
}
