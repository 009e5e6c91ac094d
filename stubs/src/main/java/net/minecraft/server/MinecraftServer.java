// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host class; not the real source).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.slf4j.LoggerFactory;

/**
 * The server: its levels (one flat overworld), player list, game rules, the queue of tasks for the
 * server thread, and the tick the launcher drives.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final Deque<TickTask> tasks = new ArrayDeque<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final WorldData worldData = new WorldData();
    private final PlayerList playerList = new PlayerList(this);
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public PlayerList m_6846_() { return playerList; }

    public GameRules m_129900_() { return gameRules; }
    public Difficulty difficulty() { return difficulty; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public StructureTemplateManager templates() { return templates; }
    public WorldData m_129910_() { return worldData; }

    public int m_129921_() { return tickCount; }

    /** getWorldPath: a place in the world folder. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    /** tell: runs the task on the server thread after the levels' next tick. */
    public void m_6937_(TickTask task) { synchronized (tasks) { tasks.add(task); } }

    /** halt: the server stops after the current tick. */
    public void m_7570_(boolean waitForShutdown) { running = false; }
    public void halt(boolean waitForShutdown) { m_7570_(waitForShutdown); }
    public boolean isRunning() { return running; }

    /** One server tick: ServerTick START, each level's tick, the queued tasks, ServerTick END. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        List<TickTask> due;
        synchronized (tasks) { due = new ArrayList<>(tasks); tasks.clear(); }
        for (TickTask task : due) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(MinecraftServer.class).error("Error executing task", e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
        if (tickCount % 6000 == 0) saveAll();
    }

    /** Host use: writes every level's saved data. */
    public void saveAll() { for (ServerLevel level : levels.values()) level.m_8895_().save(); }
}
