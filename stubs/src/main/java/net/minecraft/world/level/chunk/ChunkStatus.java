// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkStatus (host class; not the real source).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.List;

/** The stages a chunk passes through while generated; this host's chunks are always full. */
public class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();
    /** The structure starts stage. */
    public static final ChunkStatus f_62315_ = new ChunkStatus();
    /** The status needed at each distance from a generating chunk: structure starts out to eight chunks. */
    private static final List<ChunkStatus> f_62330_;
    /** The farthest distance each status is needed at, by status index. */
    private static final IntList f_62331_;
    static {
        List<ChunkStatus> ranges = new ArrayList<>();
        for (int distance = 0; distance <= 8; distance++) ranges.add(f_62315_);
        f_62330_ = List.copyOf(ranges);
        f_62331_ = IntArrayList.wrap(new int[] { f_62330_.size() - 1 });
    }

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
