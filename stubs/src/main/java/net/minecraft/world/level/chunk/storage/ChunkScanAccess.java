// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkScanAccess (host interface; not the real source).
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.world.level.ChunkPos;

/** Reads fields of a saved chunk without loading it. */
public interface ChunkScanAccess {
    /** scanChunk: this host keeps no region files, so nothing is collected. */
    default CompletableFuture<Void> m_196358_(ChunkPos chunk, CollectFields visitor) { return CompletableFuture.completedFuture(null); }
}
