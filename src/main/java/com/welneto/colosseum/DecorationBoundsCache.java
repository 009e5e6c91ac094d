package com.welneto.colosseum;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Per-region cache of tourney bounding boxes, keyed by chunk. */
public interface DecorationBoundsCache {
         Map<Long, List<BoundingBox>> bks$decorationBounds();

         /**
          * A null result makes DecorationGuard use the per-chunk box lists instead.
          */
         default Long2ObjectMap<DecorationMask> bks$decorationMasks() { return null; }
}
