/*
 * Precomputes, for one chunk, which of its 256 columns any protecting box covers and the lowest
 * box bottom over each, so blocks() answers with one bit test and one array read. The boxes
 * touching the chunk are also kept, unclipped, for the coarser intersectsRoot test.
 * DecorationGuard builds one mask per chunk from readBounds and caches it.
 */
package com.welneto.colosseum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Immutable per-chunk decoration barrier: the lowest protected y for each covered block column. */
public final class DecorationMask {
         /**
          * Shared by chunks that no box touches; its null arrays make blocks false and its empty
          * list makes intersectsRoot false.
          */
         private static final DecorationMask EMPTY = new DecorationMask(List.of(), null, null);

         private final List<BoundingBox> boxes;
         private final int[] floor;
         /**
          * A 256-bit set in four longs marking covered columns; the column index is z * 16 + x in
          * chunk-local coordinates, e.g. x 0, z 4 is index 64, bit 0 of word 1.
          */
         private final long[] occupied;

         private DecorationMask(List<BoundingBox> boxes, int[] floor, long[] occupied) {
                  this.boxes = boxes;
                  this.floor = floor;
                  this.occupied = occupied;
         }

         public static DecorationMask create(int chunkX, int chunkZ, List<BoundingBox> source) {
                  int originX = chunkX << 4, originZ = chunkZ << 4;
                  List<BoundingBox> relevant = null;
                  int[] floor = null;
                  long[] occupied = null;
                  for (BoundingBox box : source) {
                           int minX = Math.max(originX, box.m_162395_()), maxX = Math.min(originX + 15, box.m_162399_());
                           int minZ = Math.max(originZ, box.m_162398_()), maxZ = Math.min(originZ + 15, box.m_162401_());
                           if (minX > maxX || minZ > maxZ) continue;
                           if (relevant == null) {
                                    relevant = new ArrayList<>();
                                    floor = new int[256];
                                    occupied = new long[4];
                           }
                           relevant.add(box);
                           for (int z = minZ - originZ; z <= maxZ - originZ; ++z)
                                    for (int x = minX - originX; x <= maxX - originX; ++x) {
                                             int i = (z << 4) + x, word = i >>> 6;
                                             long bit = 1L << (i & 63);
                                             // The first box over a column sets its floor
                                             // outright, since the array's default 0 is not a real
                                             // floor; later boxes only lower it.
                                             if ((occupied[word] & bit) == 0 || box.m_162396_() < floor[i])
                                                      floor[i] = box.m_162396_();
                                             occupied[word] |= bit;
                                    }
                  }
                  return relevant == null ? EMPTY : new DecorationMask(List.copyOf(relevant), floor, occupied);
         }

         public boolean blocks(int x, int y, int z) {
                  if (floor == null) return false;
                  // Masking with 15 gives the local coordinate even for negative x or z (x = -1
                  // gives 15), provided the position lies in this mask's chunk.
                  int i = ((z & 15) << 4) + (x & 15);
                  return (occupied[i >>> 6] & (1L << (i & 63))) != 0 && y >= floor[i];
         }

         public boolean intersectsRoot(int minX, int maxX, int minZ, int maxZ, int y) {
                  return DecorationGuard.intersectsRoot(boxes, minX, maxX, minZ, maxZ, y);
         }
}
