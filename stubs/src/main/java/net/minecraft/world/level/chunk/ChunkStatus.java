// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkStatus (host class; not the real source).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

/** The stages a chunk passes through while generated; this host's chunks are always full. */
public class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();
    /** The structure starts stage. */
    public static final ChunkStatus f_62315_ = new ChunkStatus();

    private final int index;

    private ChunkStatus() {
        index = ALL.size();
        ALL.add(this);
    }

    /** getStatusList. */
    public static List<ChunkStatus> m_62349_() { return List.copyOf(ALL); }

    /** getIndex. */
    public int m_62445_() { return index; }
}
