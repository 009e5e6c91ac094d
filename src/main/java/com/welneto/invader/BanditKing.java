package com.welneto.invader;

import com.welneto.entity.InvaderEntity;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The Bandit King: a named champion who spawns only inside a Grand Fort; other spawns through here
 * are ordinary standing bandits.
 */
public final class BanditKing {

    private static final ResourceLocation GRAND_FORT =
            new ResourceLocation("bks_invaders", "grand_fort");

    /** The King's tier. */
    public static final int TIER = 10;

    /** The King's base health. */
    public static final double HEALTH = 400.0;

    private static final List<String> ELEMENTS = List.of("fiery", "frosty", "bloody", "poisonous",
            "holy", "dark", "occult", "magic", "glintstone", "lightning");

    /**
     * True for any spelling of "Bandit King". The check ignores case, spaces, underscores, and
     * hyphens, so "Bandit_King" and "bandit king" both match.
     */
    public static boolean reservedName(String name) {
        // Runs of whitespace, underscores and hyphens are removed, so "Bandit - King" also
        // matches. A null name is never reserved.
        return name != null && name.replaceAll("[\\s_-]+", "").equalsIgnoreCase("banditking");
    }

    /**
     * True if the position lies inside a piece of a valid Grand Fort referenced from its chunk.
     * Only already-loaded chunks are consulted.
     */
    public static boolean grandFortAt(ServerLevel level, BlockPos position) {
        // Block to chunk coordinates by shifting 4 bits, e.g. x = -1 gives chunk -1, not 0.
        net.minecraft.world.level.chunk.LevelChunk chunk =
                level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
        if (chunk == null) return false;
        net.minecraft.world.level.levelgen.structure.Structure fort =
                level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(GRAND_FORT);
        // Without a structure registered under that id, nowhere counts as a fort.
        if (fort == null) return false;
        // Each reference is a packed chunk position of a fort start, which may sit in a
        // neighbouring chunk.
        it.unimi.dsi.fastutil.longs.LongIterator refs =
                chunk.m_213649_(fort).iterator();
        while (refs.hasNext()) {
            long ref = refs.next();
            net.minecraft.world.level.chunk.LevelChunk start =
                    level.m_7726_().m_7131_(
                            net.minecraft.world.level.ChunkPos.m_45592_(ref),
                            net.minecraft.world.level.ChunkPos.m_45602_(ref));
            // An unloaded start chunk is skipped, so a fort whose start isn't loaded never
            // matches.
            if (start == null) continue;
            net.minecraft.world.level.levelgen.structure.StructureStart s = start.m_213652_(fort);
            // The position must fall inside one piece's box, not just the fort's overall bounds.
            if (s != null && s.m_73603_()
                    && s.m_73602_().stream().anyMatch(
                            piece -> piece.m_73547_().m_71051_(position))) return true;
        }
        return false;
    }

    /**
     * Spawns the Bandit King when {@code forceKing} is set (only inside a Grand Fort), otherwise an
     * ordinary standing bandit. Returns {@code null} when the King isn't in a fort or the entity can't
     * be created or added.
     */
    public static InvaderEntity spawn(ServerLevel level, Vec3 at, float yaw,
                                      boolean forceKing) {
        // The fort check comes before creation, so no entity is built outside a fort.
        if (forceKing && !grandFortAt(level, BlockPos.m_274446_(at))) return null;

        InvaderEntity bandit = InvaderEntities.INVADER.get().m_20615_(level);
        if (bandit == null) return null;
        bandit.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        if (forceKing) KingGang.dress(bandit, "grand_fort/king");
        else {
            bandit.dressAs(Personality.of(Archetype.DUELIST, 1), InvaderEntity.weaponNamed("long_sword"),
                    "Bandit", "", level.f_46441_);
            bandit.makeBandit();
            bandit.banditLife().activity("stand");
        }
        bandit.finishSpawn(level);
        // If the level refuses the entity, the dressed bandit is dropped and null is returned.
        return level.m_7967_(bandit) ? bandit : null;
    }

    /**
     * Dresses the King: a rolled claymore, two-handed grip, heavy armour, and the scaled armour set
     * as his look when every piece of it is registered.
     */
    public static void dress(InvaderEntity king, RandomSource random) {
        king.dressEncounter(Personality.of(Archetype.BRAWLER, TIER), rollWeapon(random),
                Arms.Hold.TWO_HAND, Arms.Armour.HEAVY, "Bandit King");
        king.makeBanditKing();
        ItemStack[] scaled = new ItemStack[4];
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        for (int i = 0; i < pieces.length; i++) {
            scaled[i] = registered("bks_armor:scaled_" + pieces[i]);
            // All or nothing: setCosmeticArmour is never called with a partial set.
            if (scaled[i].m_41619_()) return;   // a piece is missing: the default look stands
        }
        king.setCosmeticArmour(scaled);
    }

    /**
     * One roll in four gives the raw claymore, one in four a random elemental claymore, and the rest
     * (or any missing variant) the plain claymore.
     */
    public static ItemStack rollWeapon(RandomSource random) {
        // Draws 0 and 1 fall through to the plain claymore, so the plain claymore comes up half
        // the time even when every variant is present.
        int roll = random.m_188503_(4);
        if (roll == 2) {
            ItemStack netherite = registered("er_animations:claymore_raw");
            if (!netherite.m_41619_()) return netherite;
        } else if (roll == 3) {
            List<ItemStack> available = new ArrayList<>();
            for (String element : ELEMENTS) {
                ItemStack blade = registered("er_animations:claymore_" + element);
                if (!blade.m_41619_()) available.add(blade);
            }
            // The pick is uniform over the elements whose variant is registered. If none are, the
            // plain claymore is used.
            if (!available.isEmpty()) return available.get(random.m_188503_(available.size()));
        }
        return InvaderEntity.weaponNamed("claymore");
    }

    private static ItemStack registered(String id) {
        var item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        // An unknown id yields an empty stack, which callers test with the emptiness check.
        return item == Items.f_41852_ ? ItemStack.f_41583_
                : com.welneto.compat.ArmamentsRoster.resolveAcquisitionStack(new ItemStack(item));
    }

    private BanditKing() {}
}
