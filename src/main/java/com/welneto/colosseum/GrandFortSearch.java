/*
 * Finds a Grand Fort near a player who uses the locator orb, spread over server ticks so that only
 * one candidate chunk is examined at a time. use checks the request and queues a Job that holds
 * the player, the orb stack, the level and the candidate chunks, nearest first. advance runs on
 * each level tick: it pops one candidate and hands it to planAsync, which returns a loaded chunk's
 * start at once or reads saved data or generates a start on a single daemon worker thread. On a
 * later tick advance takes the finished future and either binds the target to the orb and guides
 * the player, or requeues the job so it tries its next candidate. JOBS, pending, result and
 * abandoned are shared static state that cancel and the stop handler also clear.
 */
package com.welneto.colosseum;

import com.welneto.BksInvaders;
import com.welneto.item.GrandFortOrbItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Background candidate selection for the Grand Fort locator orb. */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class GrandFortSearch {
  /**
   * One id names both the structure set and the structure looked up in use, and savedStart uses it
   * as the key among a chunk's saved starts.
   */
  private static final ResourceLocation ID = new ResourceLocation("bks_invaders", "grand_fort");
  /**
   * Waiting jobs in FIFO order; a job whose candidate came back empty goes to the back, so queued
   * players take turns one candidate each.
   */
  private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
  /**
   * Half-width of the grid of placement cells around the player; 16 gives a 33 by 33 square, so
   * 1089 candidates before filtering.
   */
  private static final int CELL_RADIUS = 16;
  private static ExecutorService worker;
  /**
   * The job whose candidate is being computed; there is at most one, and result holds its future.
   */
  private static Job pending;
  private static CompletableFuture<StructureStart> result;
  /**
   * Set when the pending job's player cancels; the running future cannot be dropped, so its
   * outcome is ignored once it finishes and the slot is cleared then.
   */
  private static boolean abandoned;

  /**
   * candidates is consumed from the front, one chunk per attempt.
   */
  private record Job(ServerPlayer player, ItemStack stack, ServerLevel level, Structure structure, ArrayDeque<ChunkPos> candidates) {}

  /**
   * Queued jobs are dropped at once, but the running one is only flagged, because advance must
   * still wait for its future before it frees the slot.
   */
  public static void cancel(ServerPlayer player) {
    JOBS.removeIf(job -> job.player == player);
    if (pending != null && pending.player == player) {
      abandoned = true;
    }
  }

  public static void use(ServerPlayer player, ItemStack stack) {
    var level = player.m_284548_();
    var data = GrandFortOrbItem.data(stack);
    // A version 2 orb already bound under the same seed skips the search and points straight at
    // its stored target.
    if (data.m_128451_("version") == 2 && data.m_128441_("target") && data.m_128454_("seed") == level.m_7328_()) {
      guide(player, BlockPos.m_122022_(data.m_128454_("target")));
      return;
    }
    // Each player may have only one search, queued or running, unless the running one was
    // abandoned.
    if (JOBS.stream().anyMatch(job -> job.player == player) || pending != null && !abandoned && pending.player == player) {
      message(player, "searching");
      return;
    }
    if (!level.m_7654_().m_129910_().m_246337_().m_247749_()) {
      message(player, "disabled");
      return;
    }
    // Caps the queue at eight waiting jobs; the pending job is not counted.
    if (JOBS.size() >= 8) {
      message(player, "busy");
      return;
    }
    StructureSet set = level.m_9598_().m_175515_(Registries.f_256998_).m_7745_(ID);
    Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ID);
    // Candidate chunks can only be derived from a random-spread placement, so any other placement,
    // like a missing registry entry, reports "missing".
    if (set == null || structure == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement placement)) {
      message(player, "missing");
      return;
    }
    List<ChunkPos> candidates = candidates(placement, level.m_7328_(), player.m_20183_(), CELL_RADIUS);
    // Drops each candidate whose position at y 64 fails the level check before the job is queued.
    candidates.removeIf(chunk -> !level.m_6857_().m_61937_(chunk.m_151394_(64)));
    JOBS.addLast(new Job(player, stack, level, structure, new ArrayDeque<>(candidates)));
    message(player, "searching");
  }

  /**
   * Converts the origin to a chunk coordinate, then to a placement cell with floorDiv so negative
   * coordinates round down. It asks the placement for the chunk chosen in each cell of the square
   * and sorts the results by horizontal distance, nearest first. Example: block x -1 gives chunk
   * -1, and with spacing 32 that is cell -1, not 0.
   */
  public static List<ChunkPos> candidates(RandomSpreadStructurePlacement placement, long seed,
                                          BlockPos origin, int cellRadius) {
    int spacing = placement.m_205003_();
    int centerX = Math.floorDiv(origin.m_123341_() >> 4, spacing);
    int centerZ = Math.floorDiv(origin.m_123343_() >> 4, spacing);
    List<ChunkPos> result = new ArrayList<>();
    for (int x = centerX - cellRadius; x <= centerX + cellRadius; x++) {
      for (int z = centerZ - cellRadius; z <= centerZ + cellRadius; z++) {
        // Each cell is addressed by its first chunk coordinate, which is the cell index times the
        // spacing.
        result.add(placement.m_227008_(seed, x * spacing, z * spacing));
      }
    }
    result.sort(Comparator.comparingDouble(chunk -> distanceSquared(origin, chunk.m_151394_(64))));
    return result;
  }

  /**
   * Horizontal distance only; the values are doubles, so squaring large coordinate gaps cannot
   * overflow an int.
   */
  private static double distanceSquared(BlockPos first, BlockPos second) {
    double x = (double) first.m_123341_() - second.m_123341_(), z = (double) first.m_123343_() - second.m_123343_();
    return x * x + z * z;
  }

  /**
   * One thread with a one-slot queue is enough because advance keeps at most one future pending;
   * the thread is a daemon so it cannot hold the JVM open, and a new executor is built after a
   * shutdown.
   */
  private static ExecutorService worker() {
    if (worker == null || worker.isShutdown()) {
      worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), task -> {
        Thread thread = new Thread(task, "Invaders fort locator");
        thread.setDaemon(true);
        return thread;
      });
    }
    return worker;
  }

  /**
   * A loaded chunk answers at once from its stored start, with the empty start standing in for
   * null. Otherwise every level-derived value is captured on the calling thread, and the worker
   * reads the chunk's saved fields when its region file exists; it generates a start only when
   * savedStart gives no answer.
   */
  public static CompletableFuture<StructureStart> planAsync(ServerLevel level, Structure structure, ChunkPos chunk) {
    var loaded = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
    if (loaded != null) {
      var start = loaded.m_213652_(structure);
      return CompletableFuture.completedFuture(start == null ? StructureStart.f_73561_ : start);
    }
    var generator = level.m_7726_().m_8481_();
    var registry = level.m_9598_();
    var state = level.m_7726_().m_214994_();
    var templates = level.m_215082_();
    long seed = level.m_7328_();
    var height = LevelHeightAccessor.m_186487_(level.m_141937_(), level.m_141928_());
    var context = StructurePieceSerializationContext.m_192770_(level);
    var executor = worker();
    var scanner = level.m_7726_().m_196555_();
    // Region files hold 32 by 32 chunks and are named by region coordinates, as in r.X.Z.mca.
    Path region = DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_))
      .resolve("region")
      .resolve("r." + chunk.m_45610_() + "." + chunk.m_45612_() + ".mca");
    // Only these fields are collected, covering top-level Status and structures.starts as well as
    // the same data nested under Level.
    var fields = new CollectFields(
      new FieldSelector(IntTag.f_128670_, "DataVersion"),
      new FieldSelector(StringTag.f_129288_, "Status"),
      new FieldSelector("structures", CompoundTag.f_128326_, "starts"),
      new FieldSelector("Level", StringTag.f_129288_, "Status"),
      new FieldSelector("Level", "Structures", CompoundTag.f_128326_, "Starts"));
    return CompletableFuture.supplyAsync(() -> {
      if (Files.exists(region)) {
        // join keeps the worker thread waiting until the scan has filled fields.
        scanner.m_196358_(chunk, fields).join();
      }
      // When nothing was collected, persisted is null, savedStart returns empty and the start is
      // generated instead.
      var persisted = fields.m_197713_() instanceof CompoundTag tag ? tag : null;
      return savedStart(context, persisted, structure, seed).orElseGet(() ->
        structure.m_226596_(registry, generator, generator.m_62218_(), state, templates, seed, chunk,
          0, height, biome -> structure.m_226559_().m_203333_(biome)));
    }, executor);
  }

  /**
   * There are three outcomes. A saved entry under ID yields that start if it decodes and belongs
   * to structure, and the empty start otherwise. With no entry, any Status other than the two
   * spellings of "empty" yields the empty start. An "empty" status or a null chunk yields
   * Optional.empty, telling planAsync to generate.
   */
  static Optional<StructureStart> savedStart(StructurePieceSerializationContext context, CompoundTag chunk,
                                             Structure structure, long seed) {
    if (chunk == null) return Optional.empty();
    CompoundTag starts = chunk.m_128469_("structures").m_128469_("starts");
    if (starts.m_128425_(ID.toString(), Tag.TAG_COMPOUND)) {
      var saved = StructureStart.m_226857_(context, starts.m_128469_(ID.toString()), seed);
      return Optional.of(saved != null && saved.m_226861_() == structure ? saved : StructureStart.f_73561_);
    }
    String status = chunk.m_128461_("Status");
    if (!status.equals("empty") && !status.equals("minecraft:empty")) return Optional.of(StructureStart.f_73561_);
    return Optional.empty();
  }

  /**
   * Runs only for one fixed dimension. A finished pending future is handled first and then falls
   * through, so the next candidate can start on the same tick; a future still running ends the
   * tick.
   */
  public static void advance(ServerLevel level) {
    if (level.m_46472_() != Level.f_46428_) return;
    if (pending != null) {
      if (pending.level != level) return;
      if (result.isDone()) {
        // Abandoned or no-longer-valid jobs have their result discarded, but the slot below is
        // still cleared.
        if (!abandoned && valid(pending)) {
          try {
            var start = result.join();
            // If the candidate chunk has loaded meanwhile, its live start replaces the computed
            // one, so the world's actual state decides.
            if (start.m_73603_()) {
              var chunk = start.m_163625_();
              var loaded = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
              if (loaded != null) {
                var actual = loaded.m_213652_(pending.structure);
                start = actual == null ? StructureStart.f_73561_ : actual;
              }
            }
            if (start.m_73603_()) {
              BlockPos target = start.m_73601_().m_162394_();
              GrandFortOrbItem.bind(pending.stack, level.m_7328_(), target);
              guide(pending.player, target);
            } else {
              // Requeued at the back with its remaining candidates, so the next nearest chunk is
              // tried on a later pass.
              JOBS.addLast(pending);
            }
          } catch (RuntimeException e) {
            BksInvaders.LOGGER.error("Grand fort orb could not plan a candidate", e);
            message(pending.player, "failed");
          }
        }
        pending = null;
        result = null;
        abandoned = false;
      } else {
        // Repeats the searching message every 100 game ticks, about five seconds at the normal
        // tick rate.
        if (!abandoned && valid(pending) && level.m_46467_() % 100L == 0L) {
          message(pending.player, "searching");
        }
        return;
      }
    }
    // Discards invalid jobs silently, reports exhausted ones and starts at most one candidate. A
    // job for another level is rotated to the back and ends the loop, since that level's own tick
    // handles it.
    while (!JOBS.isEmpty()) {
      var job = JOBS.removeFirst();
      if (!valid(job)) continue;
      if (job.level != level) {
        JOBS.addLast(job);
        break;
      }
      ChunkPos candidate = job.candidates.pollFirst();
      if (candidate == null) {
        message(job.player, "not_found");
        continue;
      }
      try {
        result = planAsync(level, job.structure, candidate);
        pending = job;
      } catch (RuntimeException e) {
        BksInvaders.LOGGER.error("Grand fort orb could not plan a candidate", e);
        message(job.player, "failed");
      }
      break;
    }
  }

  /**
   * A job stays valid only while its player is present, in the job's level and still the object
   * the player list returns for that player's id, and still holds the same orb stack.
   */
  private static boolean valid(Job job) {
    return !job.player.m_213877_() && job.player.m_284548_() == job.level
      && job.player.m_20194_().m_6846_().m_11259_(job.player.m_20148_()) == job.player
      && owns(job.player, job.stack);
  }

  /**
   * Compares by identity, so only this exact stack object counts; a copy or a split stack does
   * not, and an empty or non-orb stack never does.
   */
  static boolean owns(ServerPlayer player, ItemStack stack) {
    if (stack.m_41619_() || !(stack.m_41720_() instanceof GrandFortOrbItem)) return false;
    Inventory inventory = player.m_150109_();
    for (int slot = 0; slot < inventory.m_6643_(); slot++) {
      if (inventory.m_8020_(slot) == stack) return true;
    }
    return false;
  }

  /**
   * Works on horizontal distance to the block's centre and says "near" within 64 blocks. Otherwise
   * the angle of atan2(z, x) divided into eighths picks a compass name, taking +z as south.
   * Example: a delta of (0, 100) gives pi/2, octant 2, "S"; (-100, -100) gives -3pi/4, rounded to
   * -3, floorMod 5, "NW".
   */
  public static void guide(ServerPlayer player, BlockPos target) {
    var delta = new Vec3(target.m_123341_() + 0.5 - player.m_20185_(), 0, target.m_123343_() + 0.5 - player.m_20189_());
    int distance = (int) Math.round(delta.m_82553_());
    if (distance <= 64) {
      message(player, "near");
      return;
    }
    String[] names = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
    int octant = Math.floorMod((int) Math.round(Math.atan2(delta.f_82481_, delta.f_82479_) / (Math.PI / 4)), 8);
    player.m_5661_(Component.m_237110_("item.bks_invaders.grand_fort_orb.direction",
      names[octant], distance).m_130940_(ChatFormatting.GOLD), true);
    Vec3 direction = delta.m_82541_();
    Vec3 origin = player.m_146892_().m_82520_(0, -0.3, 0);
    // Draws 24 particles half a block apart, a 12-block trail from just below eye height toward
    // the target.
    for (int stepIndex = 1; stepIndex <= 24; stepIndex++) {
      Vec3 point = origin.m_82549_(direction.m_82490_(stepIndex * 0.5));
      player.m_284548_().m_8624_(player, ParticleTypes.f_123810_, true,
        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
    }
    player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11898_,
      SoundSource.PLAYERS, 0.5f, 1.2f);
  }

  private static void message(ServerPlayer player, String key) {
    player.m_5661_(Component.m_237115_("item.bks_invaders.grand_fort_orb." + key), true);
  }

  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent event) {
    // Only the END phase of server levels drives the search.
    if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) advance(level);
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    // Drops only the stopped server's jobs. The worker is shut down only when no job or pending
    // future remains, and it is rebuilt lazily on the next use.
    JOBS.removeIf(job -> job.level.m_7654_() == event.getServer());
    if (pending != null && pending.level.m_7654_() == event.getServer()) {
      result.cancel(true);
      pending = null;
      result = null;
      abandoned = false;
    }
    if (JOBS.isEmpty() && pending == null && worker != null) {
      worker.shutdownNow();
      worker = null;
    }
  }

  private GrandFortSearch() {}
}
