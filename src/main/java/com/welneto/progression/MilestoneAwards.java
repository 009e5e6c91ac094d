package com.welneto.progression;

import com.welneto.colosseum.PlayerRecord;
import com.welneto.colosseum.Ranks;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the invader milestones: single advancements and the arena's set.
 */
public final class MilestoneAwards {

    private MilestoneAwards() {}

    /** Grant one invader milestone. Ignored in creative and spectator mode. */
    public static void award(ServerPlayer player, String path) {
        if (player.m_7500_() || player.m_5833_()) return;
        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("bks_invaders", "progression/" + path));
        // An unknown path finds no advancement and is skipped silently, so a misspelt path grants
        // nothing.
        if (adv == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        if (progress.m_8193_()) return;

        // Grant only the first remaining criterion rather than the whole advancement.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(adv, criterion);
            return;
        }
    }

    /** Grant the milestones one arena bout earns. */
    public static void arena(ServerPlayer player, boolean ranked, int size, int oldRank,
            PlayerRecord record, float taken, int hits) {
        // Every bout counts here, ranked or not, whatever its size.
        award(player, "arena");

        if (ranked && size == 1) award(player, "ranked");
        if (ranked && size == 7) {
            award(player, "seven");
            // Checks the rank held before this bout, unlike rank_10 below, which reads the updated
            // rating.
            if (oldRank == 10) award(player, "seven_kingdoms");
        }
        if (ranked && (size == 1 || size == 7) && Ranks.rank(record.rating) == 10) {
            award(player, "rank_10");
        }
        if (record.streak >= 3) award(player, "streak");
        if (record.wins() >= 10) award(player, "arena_10");
        // Damage taken must be exactly zero and at least one hit landed, so a bout with no
        // exchange does not count.
        if (size == 1 && taken == 0 && hits > 0) award(player, "flawless");
    }

}
