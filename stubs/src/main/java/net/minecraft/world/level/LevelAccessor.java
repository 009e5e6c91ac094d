// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (host interface; not the real source).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Read and write access to a level: blocks, entities, ticks, sounds. */
public interface LevelAccessor extends LevelReader {
    /** setBlock with flags: 1 neighbours, 2 clients, 16 no shape updates, 64 moved by a piston. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean movedByPiston);

    boolean m_46961_(BlockPos pos, boolean drop);

    boolean m_7967_(Entity entity);

    RandomSource m_213780_();

    @Nullable MinecraftServer m_7654_();

    /** scheduleTick: the block at pos gets a tick after the delay, if it is still there. */
    void m_186460_(BlockPos pos, Block block, int delay);

    DifficultyInstance m_6436_(BlockPos pos);

    List<? extends Player> m_6907_();

    /** getEntities: the entities touching the box, but the one given, that pass the test. */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test);

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test);

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    default List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> true); }

    /** Sounds are not played by this host. */
    default void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Particles are drawn by no one on this host. */
    default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
