/*
 * Runs a one-shot colosseum check when the bksinvaders.trialtest property is set. start builds a
 * stone floor and places the template, finds the arena from its stone, and starts a ranked match
 * for a fake player. tickStart must run before tick within each server tick, because tick measures
 * its time from the nanoTime that tickStart stores. The static ticks counter drives every stage:
 * the crowd is logged at tick 5, and time is averaged from tick 101 on. At tick 700 it logs the
 * match, the nearest tourney ground and the apple landing, then releases the chunks and halts the
 * server.
 */
package com.welneto.command;

import com.welneto.colosseum.Arena;
import com.welneto.entity.InvaderEntity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Places the grand colosseum template at a fixed spot, starts a ranked
 * 7 v 7 match for a fake player, logs the crowd and the average server
 * tick, then looks up the nearest tourney ground and checks where the
 * arena apple sets a player down.
 *
 * Armed by {@code bksinvaders.trialtest}; server thread, overworld.
 */
public final class TrialTest {

    /** Where the test colosseum is built. */
    private static final BlockPos AT = new BlockPos(2000, 120, 400);

    /**
     * -1 means no run is active, and every hook then returns at once; start sets it to 0 only
     * after a match was started, and tick 700 puts it back to -1.
     */
    private static int ticks = -1;
    private static @Nullable ServerLevel level;
    private static @Nullable net.minecraft.server.level.ServerPlayer tester;
    private static @Nullable Arena arena;
    /**
     * Nanosecond stamp from tickStart; sum and counted collect the spent times that tick takes
     * from it for the average.
     */
    private static long started;
    private static long sum;
    private static int counted;

    private TrialTest() {}

    private static void log(String s, Object... a) {
        com.welneto.BksInvaders.LOGGER.info("[invaders trialtest] " + s, a);
    }

    /**
     * Releases the same chunk square that start forces; with AT.x 2000 the chunk column is 125, so
     * chunk x runs 123..132, and the same for z around 25.
     */
    private static void unforce(ServerLevel lv) {
        for (int dx = -2; dx <= 7; dx++)
            for (int dz = -2; dz <= 7; dz++)
                lv.setChunkForced((AT.getX() >> 4) + dx, (AT.getZ() >> 4) + dz, false);
    }

    public static void start(ServerLevel lv) {
        if (!Boolean.getBoolean("bksinvaders.trialtest")) return;
        level = lv;
        // Clear invaders left over from an earlier run.
        for (InvaderEntity e : lv.getEntitiesOfClass(InvaderEntity.class,
                new net.minecraft.world.phys.AABB(AT).inflate(100),
                x -> true)) e.discard();
        // These bounds must stay equal to unforce's, or chunks stay forced after the run.
        for (int dx = -2; dx <= 7; dx++)
            for (int dz = -2; dz <= 7; dz++)
                lv.setChunkForced((AT.getX() >> 4) + dx, (AT.getZ() >> 4) + dz, true);
        // A floor 87 by 75 blocks, one below AT, under the whole template.
        for (BlockPos at : BlockPos.betweenClosed(AT.offset(-4, -1, -4), AT.offset(82, -1, 74)))
            lv.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());

        Optional<StructureTemplate> t = lv.getStructureManager()
                .get(new net.minecraft.resources.ResourceLocation("bks_invaders", "grand_colosseum"));
        // Failing here releases the chunks but leaves ticks at -1, so tick never runs and the
        // server is not halted.
        if (t.isEmpty()) { log("FAIL: no grand_colosseum template"); unforce(lv); return; }
        // The template is placed with its corner at AT.
        t.get().placeInWorld(lv, AT, AT, new net.minecraft.world.level.levelgen
                .structure.templatesystem.StructurePlaceSettings(), lv.getRandom(), 2);
        // The colosseum stone's place inside the template.
        BlockPos stone = AT.offset(38, 1, 67);
        log("template {} placed; the block at the stone's place: {}",
                t.get().getSize(), lv.getBlockState(stone).getBlock());
        Arena a = Arena.find(lv, stone);
        arena = a;
        if (a == null) { log("FAIL: no arena from the stone"); unforce(lv); return; }
        // A trial is counted as allowed here when the shorter side of the arena is at least 60.
        log("its arena: {} x {} ({} cells), open {}, inward {}, a trial allowed {}",
                a.width(), a.depth(), a.area(), a.open, a.inward(), Math.min(a.width(), a.depth()) >= 60);
        // A custom trial, encoded and decoded again.
        int[] d = com.welneto.colosseum.ColosseumOptions.decode(
                com.welneto.colosseum.ColosseumOptions.encode(4, 5, 7, 2, 3, 1, 2));
        // Only entries 0 and 2 of the decoded array are logged.
        log("a custom trial sent and read back: mode {} (size {}), tier {}",
                d[0], com.welneto.colosseum.ColosseumOptions.sizeOf(d[0]), d[2]);

        // The champion: a fake player standing by the stone.
        net.minecraft.server.level.ServerPlayer p = net.minecraftforge.common.util.FakePlayerFactory.get(lv,
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.nameUUIDFromBytes("bks_trial_test".getBytes()), "Champion"));
        // Half a block into the stone's column on x, 2.5 blocks toward lower z.
        p.setPos(stone.getX() + 0.5, stone.getY(), stone.getZ() - 2.5);
        tester = p;
        // Must be set before startRanked so the match can resolve the fake player by UUID; any
        // other UUID maps to null.
        com.welneto.colosseum.Matches.testPlayer = id -> id.equals(p.getUUID()) ? p : null;
        com.welneto.colosseum.Matches.startRanked(p, a, 7);
        log("ranked 7 v 7 started: in a match {}",
                com.welneto.colosseum.Matches.inMatch(p.getUUID()));
        ticks = 0;
    }

    public static void tickStart() {
        // Records the time only while a run is active.
        if (ticks >= 0) started = System.nanoTime();
    }

    public static void tick() {
        if (ticks < 0 || level == null || tester == null || arena == null) return;
        // Taken before anything else in tick, so spent covers the server's work since tickStart.
        long spent = System.nanoTime() - started;
        ticks++;
        // Kept at full health each tick so the fake player survives the match.
        tester.setHealth(tester.getMaxHealth());
        if (ticks == 5) {
            // The crowd, counted and marked.
            var all = level.getEntitiesOfClass(InvaderEntity.class,
                    new net.minecraft.world.phys.AABB(AT).inflate(100),
                    e -> e.isAlive() && com.welneto.colosseum.Matches.isMatchInvader(e.getUUID()));
            java.util.Set<String> weapons = new java.util.HashSet<>();
            java.util.Set<String> styles = new java.util.HashSet<>();
            java.util.Set<Integer> tiers = new java.util.HashSet<>();
            int red = 0, blue = 0;
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (InvaderEntity e : all) {
                String team = com.welneto.item.LookArmourItem.teamOf(
                        e.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST));
                // The head slot is the fallback when the chest piece gives an empty team.
                if (team.isEmpty()) team = com.welneto.item.LookArmourItem.teamOf(
                        e.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
                // Any other team string counts toward neither side.
                if (team.equals("red")) red++; else if (team.equals("blue")) blue++;
                weapons.add(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(e.getMainHandItem().getItem())));
                styles.add(e.personality().label());
                tiers.add(e.personality().tier.level());
                // An invader at x 2038.7, z 410.2 gives "@z10x38", offsets from AT floored.
                rows.add(team + "@z" + (int) Math.floor(e.getZ() - AT.getZ())
                        + "x" + (int) Math.floor(e.getX() - AT.getX())
                        + " T" + e.personality().tier.level() + " " + e.personality().label()
                        + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(e.getMainHandItem().getItem()).getPath()
                        + (e.inColosseum() ? "" : " NOT-COLOSSEUM"));
            }
            log("{} invaders: {} marked red, {} marked blue (or no look armour); {} different weapons, {} different styles, tiers {}",
                    all.size(), red, blue, weapons.size(), styles.size(), tiers);
            log("where they stand (z from the template's north edge; the stone's wall is z 67, the far wall z 2): {}", rows);
            log("the champion stands at z{} x{}", (int) Math.floor(tester.getZ() - AT.getZ()),
                    (int) Math.floor(tester.getX() - AT.getX()));
        }
        // The first 100 ticks are left out; ticks 101 through 700 give 600 samples.
        if (ticks > 100) { sum += spent; counted++; }
        if (ticks == 700) {
            // After 35 s: match state, survivors and the average tick time.
            long alive = level.getEntitiesOfClass(InvaderEntity.class,
                    new net.minecraft.world.phys.AABB(AT).inflate(100),
                    e -> e.isAlive()).size();
            // Average in ms is sum / counted / 1e6, e.g. 6.0e9 ns over 600 samples gives 10.00;
            // the max guards a zero count. The alive count takes every live invader in range, not
            // only match ones.
            log("after 35 s: the match on {}, {} invaders alive, a server tick {} ms on average",
                    com.welneto.colosseum.Matches.inMatch(tester.getUUID()), alive,
                    String.format("%.2f", sum / (double) Math.max(1, counted) / 1e6));
            // The nearest tourney ground to a far-off point.
            BlockPos from = new BlockPos(-90_000, 0, -90_000);
            BlockPos found = level.findNearestMapStructure(
                    com.welneto.item.ArenaAppleItem.GRAND_COLOSSEUMS, from, 100, false);
            log("nearest tourney ground to {}: {}", from, found);
            log("tourney spots weighed {}: {} wet, {} too steep, {} placed",
                    com.welneto.colosseum.TourneyStructure.TRIED.get(),
                    com.welneto.colosseum.TourneyStructure.WET.get(),
                    com.welneto.colosseum.TourneyStructure.STEEP.get(),
                    com.welneto.colosseum.TourneyStructure.PLACED.get());
            log("  other biomes {}", com.welneto.colosseum.TourneyStructure.OTHER_BIOME.get());
            // Covers the 5 by 5 chunks centred on the found position.
            if (found != null) {
                // Log each structure start around it and the first
                // colosseum stone inside its box.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    net.minecraft.world.level.chunk.LevelChunk ch = level.getChunk(
                            (found.getX() >> 4) + dx, (found.getZ() >> 4) + dz);
                    ch.getAllStarts().forEach((st, start) -> {
                        var box = start.getBoundingBox();
                        log("a start in chunk {}: box {}", ch.getPos(), box);
                        // Every block of each start's box is scanned; the break leaves only this
                        // scan, so each start logs at most one stone.
                        for (BlockPos q : BlockPos.betweenClosed(box.minX(), box.minY(),
                                box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                            if (level.getBlockState(q).getBlock()
                                    instanceof com.welneto.colosseum.ColosseumStoneBlock) {
                                int h = level.getHeight(net.minecraft.world.level.levelgen
                                        .Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, q.getX(), q.getZ());
                                log("  its stone at {} (the ground's top there: {}), {} blocks from where the apple looks",
                                        q, h, (int) Math.sqrt(q.distSqr(
                                                new BlockPos(found.getX() + 8, q.getY(), found.getZ() + 8))));
                                break;
                            }
                        }
                    });
                }
            }
            if (found != null) {
                Vec3 to = com.welneto.item.ArenaAppleItem.arrival(level, found, 96);
                // Find the stone near where the apple lands and check the
                // landing spot is inside its ring.
                BlockPos s = null;
                BlockPos at = BlockPos.containing(to);
                // Searches a 121 by 13 by 121 box around the landing block and keeps the first
                // stone in iteration order; immutable() is needed because betweenClosed hands out
                // one reused mutable position.
                for (BlockPos q : BlockPos.betweenClosed(at.offset(-60, -6, -60), at.offset(60, 6, 60)))
                    if (level.getBlockState(q).getBlock() instanceof com.welneto.colosseum.ColosseumStoneBlock) { s = q.immutable(); break; }
                // With no stone found, ring is null and the log shows 0 x 0 and inside false.
                Arena ring = s == null ? null : Arena.find(level, s);
                log("its stone {}: ring {} x {}, the apple sets you down at {} - inside {}",
                        s, ring == null ? 0 : ring.width(), ring == null ? 0 : ring.depth(),
                        at, ring != null && ring.contains(to));
            }
            log("done");
            // ticks is reset first so no later tick repeats this stage, then the chunks are
            // released before the halt.
            ticks = -1;
            unforce(level);
            level.getServer().halt(false);
        }
    }
}
