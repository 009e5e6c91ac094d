/*
 * Keeps generated resident sites registered and stale entities out of the world. At the end of
 * each server level tick it ticks ResidentSites, prunes KingReinforcements every 20 ticks and
 * scans for unregistered sites every 100. registerLoaded looks at living invaders outside the
 * colosseum that carry an expected resident count but no reset site, finds the tourney structure
 * they stand in, and captures it once all its chunks are loaded and the live camp members inside
 * match the expected count; each call makes at most one capture attempt. join cancels entities
 * that KingReinforcements or ResidentSites report as stale.
 */
package com.welneto.site;

import com.welneto.BksInvaders;
import com.welneto.colosseum.TerrainBounds;
import com.welneto.colosseum.TourneyStructure;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.KingReinforcements;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class GeneratedSites {
    private GeneratedSites() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            ResidentSites.of(level).tick(level);
            if (level.m_46467_() % 20 == 0) KingReinforcements.prune(level);
            if (level.m_46467_() % 100 == 0) registerLoaded(level);
        }
    }

    public static void registerLoaded(ServerLevel level) {
        // Ids already examined in this pass, so several residents of one structure do not repeat
        // the checks.
        HashSet<String> visited = new HashSet<>();
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof InvaderEntity resident) || !resident.m_6084_() || resident.inColosseum()) continue;
            CompoundTag data = resident.getPersistentData();
            if (!data.m_128441_("bks_resident_expected") || data.m_128441_("bks_resident_reset_site")) continue;
            for (Structure structure : level.m_215010_().m_220522_(resident.m_20183_()).keySet()) {
                if (!(structure instanceof TourneyStructure)) continue;
                StructureStart start = level.m_215010_().m_220494_(resident.m_20183_(), structure);
                if (!start.m_73603_()) continue;
                // Bounds are the union of each piece's authored terrain bounds, or the start's own
                // box when there are no pieces.
                BoundingBox box = BoundingBox.m_162388_(start.m_73602_().stream()
                        .map(piece -> TerrainBounds.authored(level, piece)).toList())
                        .orElse(start.m_73601_());
                // The id comes from the minimum corner, so a box from (100, 60, -40) gives
                // generated_100_60_-40 and one structure keeps the same id.
                String id = "generated_" + box.m_162395_() + "_" + box.m_162396_() + "_" + box.m_162398_();
                if (!visited.add(id) || ResidentSites.of(level).sites.containsKey(id)) continue;
                boolean loaded = true;
                // Shifting by 4 turns block coordinates into chunk coordinates; any unloaded chunk
                // in the box postpones registration.
                for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++)
                    for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++)
                        if (!level.m_7232_(x, z)) loaded = false;
                if (!loaded) continue;
                // The block box is inclusive, so 1 is added to the upper corner to cover the last
                // block fully.
                AABB bounds = new AABB(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                        box.m_162399_() + 1, box.m_162400_() + 1, box.m_162401_() + 1);
                List<InvaderEntity> residents = level.m_6443_(InvaderEntity.class, bounds, e ->
                        e.m_6084_() && e.isCampMember() && e.getPersistentData().m_128441_("bks_resident_expected"));
                // The count comes from the resident that led here; if one resident is dead or
                // away, the sizes differ and the structure is retried on a later pass.
                int expected = data.m_128451_("bks_resident_expected");
                if (residents.size() != expected) continue;
                try {
                    ResidentSites.of(level).capture(level, id,
                            new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()),
                            new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_()), true);
                    BksInvaders.LOGGER.info("Registered generated resident site {} with {} residents", id, expected);
                } catch (IllegalArgumentException ex) {
                    // Clear the expected count so these residents no longer qualify for registration.
                    for (InvaderEntity e : residents) e.getPersistentData().m_128473_("bks_resident_expected");
                    BksInvaders.LOGGER.warn("Generated site {} not registered: {}", id, ex.getMessage());
                }
                // Returns after one attempt, whether it succeeded or not.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (KingReinforcements.stale(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Only entities tagged with a reset site are checked against ResidentSites.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity().getPersistentData().m_128441_("bks_resident_reset_site")
                && ResidentSites.of(level).stale(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
