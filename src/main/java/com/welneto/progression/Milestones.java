package com.welneto.progression;

import com.welneto.colosseum.PlayerRecord;
import com.welneto.colours.Colour;
import com.welneto.entity.InvaderEntity;
import com.welneto.site.SiteData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The camp's and the arena's milestones.
 */
public final class Milestones {

    private Milestones() {}

    /** Grant one milestone, once. Ignored in creative and spectator mode. */
    public static void award(ServerPlayer player, String path) {
        MilestoneAwards.award(player, path);
    }

    /**
     * An invader has just died: a camp member is credited to its site, and the killing player,
     * if any, gets their milestone.
     */
    public static void defeated(InvaderEntity resident) {
        // Checked first, so a bout's guest neither credits a site nor grants any milestone.
        if (resident.inColosseum()) return; // a bout's guest, not the camp's
        if (!(resident.m_9236_() instanceof ServerLevel level)) return;

        LivingEntity killer = resident.m_21232_();
        ServerPlayer credit = killer instanceof ServerPlayer player ? player : null;

        if (resident.isCampMember()) {
            // The site is credited even without a player killer; credit is then null.
            SiteData.of(level).residentDefeated(level, resident, credit);
            if (credit == null) return; // no player to credit

            // The bandit king earns only kingslayer and never advances the bandit counts.
            if (resident.isBanditKing()) {
                award(credit, "kingslayer");
            } else {
                award(credit, "bandit");
                award(credit, "bandits_7");
                award(credit, "bandits_50");
            }
        } else if (credit != null && resident.colour() == Colour.RED) {
            award(credit, "invader");
            award(credit, "invaders_10");
        }
    }

    /** Grant the arena's milestones. */
    public static void arena(ServerPlayer player, boolean ranked, int size, int oldRank,
            com.welneto.colosseum.PlayerRecord record, float taken, int hits) {
        MilestoneAwards.arena(player, ranked, size, oldRank, record, taken, hits);
    }
}
