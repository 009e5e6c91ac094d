// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host class; not the real source).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** A level on the server: its ticks, players, saved data, forced chunks, and what it sends to players. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(
            DimensionType.m_196975_(dimension, server.m_129843_(LevelResource.f_78182_)).resolve("data").toFile());
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return server.m_129910_().m_246337_().m_245499_(); }

    public DimensionDataStorage m_8895_() { return dataStorage; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public StructureManager m_215010_() { return structureManager; }
    public StructureTemplateManager m_215082_() { return server.templates(); }
    public StructureTemplateManager getStructureManager() { return m_215082_(); }

    /** The tick the server runs: LevelTick START, block ticks, entities, block entities, the clock, LevelTick END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        tickContents();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> m_8583_() { return entities(); }

    @Nullable public Entity m_8791_(UUID id) {
        for (Entity e : entities()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    /** setChunkForced: whether the forced state changed. Every chunk of this world is loaded anyway. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) { return m_8602_(chunkX, chunkZ, forced); }

    /** sendParticles to every player within 32 blocks; answers how many were sent. Nothing is drawn on this host. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) if (m_8624_(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }

    /** sendParticles to one player: true when the player is near enough (32 blocks, 512 when forced). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                      int count, double dx, double dy, double dz, double speed) {
        if (player.m_9236_() != this) return false;
        double range = force ? 512 : 32;
        return player.m_20275_(x, y, z) < range * range;
    }

    /** findNearestMapStructure: the flat world generates no structures, so none is ever found. */
    @Nullable public BlockPos m_215011_(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) { return null; }
    @Nullable public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        return m_215011_(tag, from, radius, skipKnown);
    }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
