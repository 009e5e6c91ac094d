// Stand-in for Minecraft's net.minecraft.world.level.Level (host class; not the real source).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * A level: the block states set in it (a map of packed positions over the flat default ground),
 * its block entities and their tickers, its entities, scheduled block ticks and its clock.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    /** isClientSide, in both spellings. */
    public final boolean f_46443_, isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final WorldBorder border = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();

    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Per column (x, z): the highest y set to something other than air. */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    protected long gameTime, dayTime;

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = this.isClientSide = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override public boolean m_5776_() { return f_46443_; }

    @Override public RandomSource m_213780_() { return f_46441_; }
    public RandomSource getRandom() { return m_213780_(); }

    @Override @Nullable public MinecraftServer m_7654_() { return null; }
    @Nullable public MinecraftServer getServer() { return m_7654_(); }

    public long m_46467_() { return gameTime; }

    /** isNight: the part of the day from dusk to dawn. */
    public boolean m_46462_() { long t = dayTime % 24000L; return t >= 13000L && t < 23000L; }

    @Override public WorldBorder m_6857_() { return border; }

    @Override public boolean m_7232_(int chunkX, int chunkZ) {
        return border.m_61937_(new BlockPos(chunkX << 4, 0, chunkZ << 4));
    }

    /** isInWorldBounds: within the build height and the horizontal limits of the world. */
    public boolean m_46739_(BlockPos pos) {
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    @Override public Holder<Biome> m_204166_(BlockPos pos) { return Biomes.holder(Biomes.PLAINS); }

    public Difficulty m_46791_() { MinecraftServer s = m_7654_(); return s == null ? Difficulty.NORMAL : s.difficulty(); }

    @Override public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(m_46791_());
    }

    public DamageSources m_269111_() { return damageSources; }
    public RegistryAccess m_9598_() { return RegistryAccess.INSTANCE; }
    public RecipeManager m_7465_() { return RecipeManager.INSTANCE; }

    /** getSharedSpawnPos: where players start, on the ground at 0, 0. */
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }

    /** getChunk: a view of one 16 x 16 column of this level. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return m_6325_(chunkX, chunkZ); }

    public GameRules m_46469_() { MinecraftServer s = m_7654_(); return s == null ? new GameRules() : s.m_129900_(); }
    public GameRules getGameRules() { return m_46469_(); }

    // ---- blocks ----

    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }

    /** The flat ground under positions never set: bedrock, stone, dirt, a grass top at y 63. */
    protected BlockState ground(int y) {
        if (y == -64) return Blocks.BEDROCK.m_49966_();
        if (y > -64 && y < 60) return Blocks.f_50069_.m_49966_();
        if (y >= 60 && y < 63) return Blocks.f_50493_.m_49966_();
        if (y == 63) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        BlockState s = blocks.get(pos.m_121878_());
        return s != null ? s : ground(pos.m_123342_());
    }
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    @Override public int topOfColumn(int x, int z) {
        Integer top = columnTops.get(column(x, z));
        return Math.max(63, top == null ? 63 : top);
    }

    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_46597_(pos, state); }

    /** Sets a block: stored first, then the old one is told it is removed, the new one that it is placed, its block entity made, neighbours' shapes updated. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long key = pos.m_121878_();
        boolean moved = (flags & 64) != 0;
        blocks.put(key, state);
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, moved);
        else if (old.m_60734_() != state.m_60734_()) m_46747_(pos);
        if (!state.m_60795_()) columnTops.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, moved);
        if (state.m_60734_() instanceof EntityBlock entityBlock && m_8055_(pos) == state) {
            BlockEntity be = blockEntities.get(key);
            if (be == null || !be.m_58903_().m_155262_(state)) {
                if (be != null) m_46747_(pos);
                be = entityBlock.m_142194_(pos, state);
                if (be != null) m_151523_(be);
            } else {
                be.m_155250_(state);
                updateTicker(be);
            }
        } else if (!(state.m_60734_() instanceof EntityBlock) && blockEntities.containsKey(key)) {
            m_46747_(pos);
        }
        if ((flags & 16) == 0 && depth > 0) updateNeighbourShapes(pos, state, flags & ~1, depth - 1);
        return true;
    }

    /** Each neighbour recomputes its state against the new one; a neighbour that turns to air is destroyed. */
    private void updateNeighbourShapes(BlockPos pos, BlockState placed, int flags, int depth) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            BlockState ns = m_8055_(n);
            if (ns.m_60795_()) continue;
            BlockState updated = ns.m_60734_().m_7417_(ns, d.m_122424_(), placed, this, n, pos);
            if (updated == ns) continue;
            if (updated.m_60795_()) destroyBlock(n, (flags & 32) == 0, null, depth);
            else setBlock(n, updated, flags & ~32, depth);
        }
    }

    @Override public boolean m_7471_(BlockPos pos, boolean movedByPiston) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (movedByPiston ? 64 : 0));
    }

    @Override public boolean m_46961_(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }

    /** destroyBlock: its loot dropped as items (when asked), then air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int depth) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.dropResources(state, this, pos, m_7702_(pos));
        return setBlock(pos, Blocks.f_50016_.m_49966_(), 3, depth);
    }

    /** gameEvent: no vibration listeners exist on this host. */
    public void m_220400_(@Nullable Entity source, GameEvent event, Vec3 pos) {}

    /** updateNeighbourForOutputSignal: comparators are not simulated. */
    public void m_46717_(BlockPos pos, Block block) {}

    /** sendBlockUpdated: there is no client connection to tell. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    @Override public void m_186460_(BlockPos pos, Block block, int delay) {
        scheduled.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay));
    }

    /** isUnobstructed: no living entity stands inside the state's shape at pos. */
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) return true;
        for (AABB box : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_())
            if (!m_6443_(LivingEntity.class, box, e -> true).isEmpty()) return false;
        return true;
    }

    /** mayInteract: no spawn protection on this host. */
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    // ---- block entities ----

    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    /** setBlockEntity: joins the level at its position, with the ticker its block gives. */
    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        if (!(m_8055_(pos).m_60734_() instanceof EntityBlock)) return;
        long key = pos.m_121878_();
        BlockEntity old = blockEntities.get(key);
        if (old != null && old != be) old.m_7651_();
        be.m_142339_(this);
        be.m_6339_();
        blockEntities.put(key, be);
        updateTicker(be);
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(BlockEntity be) {
        long key = be.m_58899_().m_121878_();
        BlockState state = be.m_58900_();
        BlockEntityTicker<BlockEntity> ticker = state.m_60734_() instanceof EntityBlock eb
            ? eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.m_58903_()) : null;
        if (ticker == null) tickers.remove(key); else tickers.put(key, ticker);
    }

    public void m_46747_(BlockPos pos) {
        long key = pos.m_121878_();
        BlockEntity be = blockEntities.remove(key);
        tickers.remove(key);
        if (be != null) be.m_7651_();
    }

    /** Host use: every block entity in the level. */
    public java.util.Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled event or a UUID already present keeps it out. */
    @Override public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) return false;
        UUID id = entity.m_20148_();
        for (Entity e : entities)
            if (e != entity && !e.m_213877_() && e.m_20148_().equals(id)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        if (!entities.contains(entity)) entities.add(entity);
        // Every player in a level sees every entity in it: tracking starts when either joins.
        for (Entity e : entities()) {
            if (e == entity) continue;
            if (entity instanceof ServerPlayer p) e.startSeenByPlayer(p);
            if (e instanceof ServerPlayer p) entity.startSeenByPlayer(p);
        }
        return true;
    }
    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Host use: the entities that are in this level and not removed. */
    public List<Entity> entities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.m_213877_() && e.m_9236_() == this) out.add(e);
        return out;
    }

    @Nullable public Entity m_6815_(int id) {
        for (Entity e : entities()) if (e.m_19879_() == id) return e;
        return null;
    }

    @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getNearestPlayer: the closest player within the distance (a negative distance: any). */
    @Nullable public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p == from) continue;
            double d = p.m_20280_(from);
            if ((distance < 0 || d < distance * distance) && d < bestSq) { best = p; bestSq = d; }
        }
        return best;
    }

    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) if (e != except && e.m_20191_().m_82381_(box) && test.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) { return m_6249_(except, box, test); }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities())
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && test.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) { return m_6443_(type, box, test); }

    /** getEntityCollisions: boxes of the solid entities (those others collide with; those the entity
     *  collides with, when one is given) the box touches. */
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) { return m_183134_(entity, box); }
    public List<VoxelShape> m_183134_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (Entity e : m_6249_(entity, box, e -> entity == null ? e.m_5829_() : entity.canCollideWith(e)))
            out.add(net.minecraft.world.phys.shapes.Shapes.m_83064_(e.m_20191_()));
        return out;
    }

    // ---- sounds and particles (no one hears or sees them on this host) ----

    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // ---- ticking ----

    /** Host use: scheduled block ticks that are due, then entities, then block entity tickers, then the clock. */
    protected void tickContents() {
        if (!scheduled.isEmpty()) {
            List<ScheduledTick> due = new ArrayList<>();
            for (Iterator<ScheduledTick> it = scheduled.iterator(); it.hasNext(); ) {
                ScheduledTick t = it.next();
                if (t.due() <= gameTime) { due.add(t); it.remove(); }
            }
            for (ScheduledTick t : due) {
                BlockState state = m_8055_(t.pos());
                if (state.m_60713_(t.block()) && this instanceof net.minecraft.server.level.ServerLevel server)
                    t.block().m_213897_(state, server, t.pos(), f_46441_);
            }
        }
        for (Entity e : entities()) if (!e.m_213877_() && e.m_9236_() == this) e.tick();
        for (Entity gone : entities) if (gone.m_213877_() || gone.m_9236_() != this)
            for (Entity e : entities()) if (e instanceof ServerPlayer p && e != gone) gone.stopSeenByPlayer(p);
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        for (Map.Entry<Long, BlockEntityTicker<BlockEntity>> t : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(t.getKey());
            if (be == null || be.m_58901_()) continue;
            t.getValue().m_155252_(this, be.m_58899_(), be.m_58900_(), be);
        }
        gameTime++;
        dayTime++;
    }

    @Override public void close() {}
}
