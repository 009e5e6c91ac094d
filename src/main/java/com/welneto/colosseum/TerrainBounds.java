/*
 * Lets a structure piece accept terrain bounds and picks the box that spawn protection tests
 * against.
 */
package com.welneto.colosseum;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;

public interface TerrainBounds {
    void bks$setTerrainBounds(BoundingBox bounds);
    /**
     * A pool piece with a non-empty element gets its box from m_214015_, using the pool's
     * m_72646_() and m_6830_(). Empty elements and every other piece fall back to m_73547_().
     */
    static BoundingBox authored(WorldGenLevel level, StructurePiece piece) {
        if (piece instanceof PoolElementStructurePiece pool
                && !(pool.m_209918_() instanceof EmptyPoolElement))
            return pool.m_209918_().m_214015_(level.m_6018_().m_215082_(),
                    pool.m_72646_(), pool.m_6830_());
        return piece.m_73547_();
    }
}
