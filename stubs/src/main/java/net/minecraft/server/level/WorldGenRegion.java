// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion (host class; not the real source).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;

/** The chunks world generation works on; here a pass-through to its server level (this host generates nothing itself). */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) { this.level = level; }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    /**
     * Any chunk of the server level counts as present here, while Minecraft's region only answers
     * for the chunks it was built around.
     */
    @Override public boolean m_7232_(int x, int z) { return level.m_7232_(x, z); }
    @Override public ChunkAccess m_6325_(int x, int z) { return level.m_6325_(x, z); }
    @Override public boolean m_5776_() { return false; }
    @Override public WorldBorder m_6857_() { return level.m_6857_(); }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return level.m_204166_(pos); }
    /**
     * setBlock ignores the recursion depth of 512 given here and writes straight to the server
     * level, while Minecraft's region writes into its own chunk and uses that depth.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    /** setBlock with the depth of neighbour updates left. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) { return level.m_7731_(pos, state, flags); }
    @Override public boolean m_7471_(BlockPos pos, boolean moved) { return level.m_7471_(pos, moved); }
    @Override public boolean m_46961_(BlockPos pos, boolean drop) { return level.m_46961_(pos, drop); }
    @Override public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }
    @Override public RandomSource m_213780_() { return level.m_213780_(); }
    @Override public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { level.m_186460_(pos, block, delay); }
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return level.m_6436_(pos); }
    @Override public List<ServerPlayer> m_6907_() { return level.m_6907_(); }
    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) { return level.m_6249_(except, box, test); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) { return level.m_6443_(type, box, test); }
}
