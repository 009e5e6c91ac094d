/*
 * Stops world-generation features from writing into tourney structures whose protectsDecoration()
 * is true. place publishes the level in a thread-local for the length of one feature call.
 * treeBlocked and blocks answer only when the region handed to them is that published level, so
 * outside place they always return false. readBounds reads the protected boxes for a chunk from
 * its tourney structure starts, and they are cached on the region through DecorationBoundsCache:
 * as a DecorationMask when the region supplies a mask map, and as a raw box list otherwise.
 */
package com.welneto.colosseum;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Keeps feature placers from writing inside tourney structures that protect decoration.
 */
public final class DecorationGuard {
         /**
          * Per thread, so parallel chunk-generation threads each see only the level they are
          * decorating.
          */
         private static final ThreadLocal<WorldGenLevel> ACTIVE = new ThreadLocal<>();

         private DecorationGuard() {}

         /** Place {@code feature} with {@code level} published as the active decoration level for
          *  the duration of the call. */
         public static boolean place(PlacedFeature feature, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
                  // The previous value is restored afterwards so nested place calls keep the outer
                  // level active, and the entry is removed when there was none so the thread does
                  // not keep the level reachable.
                  WorldGenLevel prev = ACTIVE.get();
                  ACTIVE.set(level);
                  try {
                           return feature.m_226377_(level, generator, random, origin);
                  } finally {
                           if (prev == null)
                                    ACTIVE.remove();
                           else
                                    ACTIVE.set(prev);
                  }
         }

         /** Does the 5x5 column footprint around {@code origin} reach into a tourney box? */
         public static boolean treeBlocked(WorldGenLevel level, BlockPos origin) {
                  if (!(level instanceof WorldGenRegion region) || ACTIVE.get() != region) return false;

                  // The cast requires every region reaching this point to implement
                  // DecorationBoundsCache; one that does not throws ClassCastException.
                  DecorationBoundsCache cache = (DecorationBoundsCache) region;
                  Long2ObjectMap<DecorationMask> masks = cache.bks$decorationMasks();
                  // The footprint is origin ±2 on both axes. Example: x from 28 to 32 spans chunk
                  // columns 1 and 2, clipped to 28..31 and 32..32; with origin x = -1, the shift
                  // floors -3 to chunk -1 and 1 to chunk 0.
                  int minX = origin.m_123341_() - 2, maxX = origin.m_123341_() + 2;
                  int minZ = origin.m_123343_() - 2, maxZ = origin.m_123343_() + 2;
                  for (int chunkX = minX >> 4; chunkX <= maxX >> 4; ++chunkX)
                           for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; ++chunkZ) {
                                    if (!region.m_7232_(chunkX, chunkZ)) continue;
                                    int startX = Math.max(minX, chunkX << 4), endX = Math.min(maxX, (chunkX << 4) + 15);
                                    int startZ = Math.max(minZ, chunkZ << 4), endZ = Math.min(maxZ, (chunkZ << 4) + 15);
                                    // Both paths test the clipped range against whole boxes using
                                    // origin y, not the per-column floor, so a tree is blocked
                                    // when its base is at or above the bottom of any box touching
                                    // its footprint.
                                    boolean blocked = masks == null
                                             ? intersectsRoot(bounds(region, chunkX, chunkZ, cache.bks$decorationBounds()), startX, endX, startZ, endZ, origin.m_123342_())
                                             : mask(region, chunkX, chunkZ, masks).intersectsRoot(startX, endX, startZ, endZ, origin.m_123342_());
                                    if (blocked)
                                             return true;
                           }
                  return false;
         }

         /** Does a tourney box cover {@code pos} while {@code region} is being decorated? */
         public static boolean blocks(WorldGenRegion region, BlockPos pos) {
                  int chunkX = pos.m_123341_() >> 4, chunkZ = pos.m_123343_() >> 4;
                  // Outside place, or for a position in a chunk the region lacks, nothing is
                  // blocked.
                  if (ACTIVE.get() != region || !region.m_7232_(chunkX, chunkZ))
                           return false;

                  DecorationBoundsCache cache = (DecorationBoundsCache) region;
                  Long2ObjectMap<DecorationMask> masks = cache.bks$decorationMasks();
                  if (masks == null) return blocks(region, pos, cache.bks$decorationBounds());
                  // The mask test is per column: blocked when y is at or above the lowest box
                  // bottom covering that exact column.
                  return mask(region, chunkX, chunkZ, masks).blocks(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
         }

         /**
          * Built once per chunk and kept; a chunk with no tourney boxes stores the shared empty
          * mask, which is non-null, so that chunk is not re-read either.
          */
         private static DecorationMask mask(WorldGenRegion region, int chunkX, int chunkZ, Long2ObjectMap<DecorationMask> cache) {
                  long key = ChunkPos.m_45589_(chunkX, chunkZ);
                  DecorationMask mask = cache.get(key);
                  if (mask == null) {
                           mask = DecorationMask.create(chunkX, chunkZ, readBounds(region, chunkX, chunkZ));
                           cache.put(key, mask);
                  }
                  return mask;
         }

         public static boolean blocks(WorldGenRegion region, BlockPos pos, Map<Long, List<BoundingBox>> cache) {
                  return ACTIVE.get() == region
                           && region.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                           && intersectsRoot(bounds(region, pos.m_123341_() >> 4, pos.m_123343_() >> 4, cache),
                                             pos.m_123341_(), pos.m_123341_(), pos.m_123343_(), pos.m_123343_(), pos.m_123342_());
         }

         /** True if any box overlaps the xz range and {@code groundY} is at or above the box's bottom. */
         static boolean intersectsRoot(List<BoundingBox> boxes, int startX, int endX, int startZ, int endZ, int groundY) {
                  // Only the box bottom limits y, so a position above a box's top still counts; an
                  // empty list gives false.
                  for (BoundingBox box : boxes)
                           if (endX >= box.m_162395_() && startX <= box.m_162399_() && endZ >= box.m_162398_() && startZ <= box.m_162401_() && groundY >= box.m_162396_())
                                    return true;
                  return false;
         }

         /**
          * An empty list from readBounds is cached too, so a chunk without tourney structures is
          * read only once per map.
          */
         private static List<BoundingBox> bounds(WorldGenRegion region, int chunkX, int chunkZ, Map<Long, List<BoundingBox>> cache) {
                  long key = ChunkPos.m_45589_(chunkX, chunkZ);
                  List<BoundingBox> boxes = cache.get(key);
                  if (boxes == null) {
                           boxes = readBounds(region, chunkX, chunkZ);
                           cache.put(key, boxes);
                  }
                  return boxes;
         }

         private static List<BoundingBox> readBounds(WorldGenRegion region, int chunkX, int chunkZ) {
                  List<BoundingBox> boxes = new ArrayList<>();
                  StructureManager manager = region.m_6018_().m_215010_().m_220468_(region);
                  for (StructureStart start : manager.m_220477_(new ChunkPos(chunkX, chunkZ), structure -> structure instanceof TourneyStructure tourney && tourney.protectsDecoration()))
                           for (StructurePiece piece : start.m_73602_()) {
                                    // Pool pieces contribute a box computed from pool.m_209918_()
                                    // and possibly an entrance strip; all other pieces contribute
                                    // piece.m_73547_().
                                    if (piece instanceof PoolElementStructurePiece pool) {
                                             boxes.add(pool.m_209918_().m_214015_(region.m_6018_().m_215082_(), pool.m_72646_(), pool.m_6830_()));
                                             // Also protect a strip in front of the entrance, reaching past the terrain margin.
                                             TourneyStructure site = (TourneyStructure) start.m_226861_();
                                             if (site.entrance().isPresent()) {
                                                      BlockPos e = site.entrance().get();
                                                      int side = site.entranceSide();
                                                      // entranceSide 0 to 3 picks the outward step (0,-1),
                                                      // (1,0), (0,1) or (-1,0) in x and z; any other value
                                                      // gives (0,0).
                                                      int dx = side == 1 ? 1 : side == 3 ? -1 : 0, dz = side == 2 ? 1 : side == 0 ? -1 : 0;
                                                      // Corner offsets: with side 1 and terrainMargin 4, a
                                                      // is (-1,-1,3) and b is (6,3,-3) from the entrance,
                                                      // a strip 7 wide and 5 tall running from one block
                                                      // behind the entrance to margin + 2 blocks out.
                                                      BlockPos a = pool.m_72646_().m_121955_(e.m_7918_(-dx - 3 * dz, -1, -dz + 3 * dx).m_7954_(pool.m_6830_()));
                                                      BlockPos b = pool.m_72646_().m_121955_(e.m_7918_(dx * (site.terrainMargin() + 2) + 3 * dz, 3, dz * (site.terrainMargin() + 2) - 3 * dx).m_7954_(pool.m_6830_()));
                                                      // Both corners go through pool.m_6830_() and are
                                                      // offset by pool.m_72646_(); taking min and max per
                                                      // axis keeps the box valid whichever corner ends up
                                                      // lower.
                                                      boxes.add(new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                                                                       Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_())));
                                             }
                                    } else
                                             boxes.add(piece.m_73547_());
                           }
                  return boxes;
         }
}
