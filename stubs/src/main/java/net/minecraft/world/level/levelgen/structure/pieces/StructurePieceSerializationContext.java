// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.server.level.ServerLevel;

/** What reading saved pieces needs: the level they belong to. */
public record StructurePieceSerializationContext(ServerLevel level) {
    public static StructurePieceSerializationContext m_192770_(ServerLevel level) { return new StructurePieceSerializationContext(level); }
}
