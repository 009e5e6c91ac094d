/*
 * Once the arenatest system property is set, sets up a test site and then runs timed checks from
 * the server tick. start prepares stone ground, places a south-facing colosseum stone and a fake
 * tester, and arms the counter. tick runs the arena, template and ranked-match checks on its fifth
 * call and the generated-colosseum search on its fortieth, logging each result. The static level,
 * tester and stone are shared by both methods, so tick does nothing until start has run. Both the
 * finishing path and any RuntimeException reset the counter to -1 and stop the server.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Arena;
import com.welneto.colosseum.ArenaBuilder;
import com.welneto.colosseum.ColosseumStoneBlock;
import com.welneto.colosseum.Matches;
import com.welneto.item.ArenaAppleItem;
import com.welneto.registry.InvaderBlocks;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Checks the arena around a colosseum stone, the colosseum template and the
 * arena apple. Run with -Dbksinvaders.arenatest=true and read the results in
 * the log. */
public final class ArenaTest {

    private ArenaTest() {}

    /**
     * -1 keeps tick idle; start sets it to 0 and each tick adds one, so the checks fire on counts
     * 5 and 40.
     */
    private static int ticks = -1;
    @Nullable
    private static ServerLevel level;
    @Nullable
    private static ServerPlayer tester;
    /**
     * A placeholder origin until start moves it to (400, 150, 400); Arena.find and the tester's
     * position are both taken from it.
     */
    private static BlockPos stone = BlockPos.f_121853_;

    private static void log(String msg, Object... args) {
        BksInvaders.LOGGER.info("[invaders arenatest] " + msg, args);
    }

    public static void start(ServerLevel level) {
        // Without the property the method returns before touching the world, so ticks stays -1 and
        // tick never runs a check.
        if (!Boolean.getBoolean("bksinvaders.arenatest")) return;
        ArenaTest.level = level;
        stone = new BlockPos(400, 150, 400);

        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Chunk coordinates are block coordinates shifted right by 4; offsets -4..4
                // force-load a 9 by 9 chunk square around the stone so the edits and searches
                // below land in loaded terrain.
                level.m_8602_((stone.m_123341_() >> 4) + dx, (stone.m_123343_() >> 4) + dz, true);
            }
        }

        // a stone floor with open air above it around the stone
        for (int dx = -30; dx <= 30; dx++) {
            // The pad spans x -30..30 and z -2..58 relative to the stone, mostly to its south:
            // stone one block below, four layers of air from the stone's own level up.
            for (int dz = -2; dz <= 58; dz++) {
                level.m_46597_(stone.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_());
                for (int y = 0; y <= 3; y++) {
                    level.m_46597_(stone.m_7918_(dx, y, dz), Blocks.f_50016_.m_49966_());
                }
            }
        }

        // This is placed after the clearing, because the air loop also covers the stone's own
        // position at y 0.
        level.m_46597_(stone, InvaderBlocks.COLOSSEUM_STONE.get().m_49966_()
                .m_61124_(ColosseumStoneBlock.FACING, Direction.SOUTH));

        // a fake tester standing in front of the stone
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes("bks_arena_test".getBytes()), "Arena"));
        // The tester stands three and a half blocks south, the side the stone faces, so the
        // contains check has a point in front of it.
        player.m_6034_(stone.m_123341_() + 0.5, stone.m_123342_(), stone.m_123343_() + 3.5);
        tester = player;
        // Matches resolves player ids through this hook; only the fake tester's UUID maps to a
        // player, and every other id gives null.
        Matches.testPlayer = id -> id.equals(player.m_20148_()) ? player : null;
        // Arms tick: from here on each server tick advances the counter.
        ticks = 0;
    }

    /** Where the colosseum template is placed for the template check. */
    private static final BlockPos TEMPLATE_AT = new BlockPos(700, 150, 400);

    /** Builds the colosseum template over stone ground and logs how much
     * structure void and stone it leaves, then plants some structure void and
     * counts it again. */
    private static void templateCheck(ServerLevel level) {
        BlockPos at = TEMPLATE_AT;

        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                // An 11 by 11 chunk square, wider than the stone test, because the template and
                // its ground reach 17 blocks out.
                level.m_8602_((at.m_123341_() >> 4) + dx, (at.m_123343_() >> 4) + dz, true);
            }
        }

        // stone ground under and around the template
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-16, -1, -16), at.m_7918_(17, 1, 17))) {
            level.m_46597_(p, Blocks.f_50069_.m_49966_());
        }

        // build reports whether the template was placed; the counts that follow are read from the
        // world either way.
        boolean poured = ArenaBuilder.build(level, at);
        // The box covers x and z -16..17 and y 0..1, 34 × 34 × 2 = 2312 positions that were all
        // stone before the build, so any stone counted here is ground left standing above the
        // template's floor.
        int[] clean = voidAndStone(level, at.m_7918_(-16, 0, -16), at.m_7918_(17, 1, 17));
        log("the colosseum template placed over stone: built {}, structure void left {}, stone left above its floor {}",
                poured, clean[0], clean[1]);

        // plant structure void in the ring, as an old template would have left
        for (int i = 0; i < 12; i++) {
            // The twelve positions step x by 2 and z by 1 from (-12, 0, -10) to (10, 1, 1),
            // alternating y between 0 and 1, so every one lies inside the box counted next.
            level.m_46597_(at.m_7918_(-12 + i * 2, i % 2, -10 + i), Blocks.f_50454_.m_49966_());
        }

        clean = voidAndStone(level, at.m_7918_(-16, 0, -16), at.m_7918_(17, 1, 17));
        log("old-template void planted in that ring: {}", clean[0]);
    }

    /**
     * Counts blocks in the inclusive box from..to: index 0 is structure void, index 1 is stone,
     * and all other blocks are ignored.
     */
    private static int[] voidAndStone(ServerLevel level, BlockPos from, BlockPos to) {
        int[] counts = new int[2];
        for (BlockPos p : BlockPos.m_121940_(from, to)) {
            BlockState state = level.m_8055_(p);
            if (state.m_60713_(Blocks.f_50454_)) counts[0]++;
            else if (state.m_60713_(Blocks.f_50069_)) counts[1]++;
        }
        return counts;
    }

    public static void tick() {
        // The null checks also cover a start that returned before setting the level or tester.
        if (ticks < 0 || level == null || tester == null) return;
        ticks++;
        try {
            // Waiting until tick 5 gives the forced chunks and the placed stone a few ticks before
            // the first checks.
            if (ticks == 5) {
                templateCheck(level);

                Arena arena = Arena.find(level, stone);
                log("open ground: arena {} open={} {} x {} area {} border {} points, block entity {}",
                        arena != null, arena != null && arena.open,
                        arena == null ? 0 : arena.width(), arena == null ? 0 : arena.depth(),
                        arena == null ? 0 : arena.area(),
                        arena == null ? 0 : arena.border(level).size(),
                        level.m_7702_(stone));
                log("the tester in front of the stone is inside: {}",
                        arena != null && arena.contains(tester.m_20182_()));

                // the large variant of the same stone
                BlockState state = level.m_8055_(stone);
                // LARGE is switched on in the existing state to measure the large arena from the
                // same stone; the original state is then written back with LARGE false, so the
                // ranked match below uses the normal size.
                level.m_46597_(stone, state.m_61124_(ColosseumStoneBlock.LARGE, true));
                Arena wide = Arena.find(level, stone);
                log("large: {} x {} area {} border {} points", wide == null ? 0 : wide.width(),
                        wide == null ? 0 : wide.depth(), wide == null ? 0 : wide.area(),
                        wide == null ? 0 : wide.border(level).size());
                level.m_46597_(stone, state.m_61124_(ColosseumStoneBlock.LARGE, false));

                Arena here = Arena.find(level, stone);
                // The last argument 1 matches the 1v1 that the log reports; if no arena is found,
                // no match starts and inMatch logs false.
                if (here != null) Matches.startRanked(tester, here, 1);
                log("ranked 1v1 in the open square: in a match {}", Matches.inMatch(tester.m_20148_()));
            }
            // Tick 40 leaves 35 ticks after the void was planted for the template's stone to act
            // on it before the recount.
            if (ticks == 40) {
                log("structure void left in that ring after its stone ticked: {}",
                        voidAndStone(level, TEMPLATE_AT.m_7918_(-16, 0, -16), TEMPLATE_AT.m_7918_(17, 1, 17))[0]);

                long start = System.currentTimeMillis();
                // search for the nearest generated colosseum far from the test area
                BlockPos asked = new BlockPos(24_000, 0, 24_000);
                // Searches for the COLOSSEUMS structure from a point far outside both test pads,
                // radius 100, without skipping structures already found; the elapsed milliseconds
                // are logged.
                BlockPos found = level.m_215011_(ArenaAppleItem.COLOSSEUMS, asked, 100, false);
                long searched = System.currentTimeMillis();
                log("nearest colosseum to {}: {} ({} ms)", asked, found, searched - start);

                if (found != null) {
                    Vec3 foot = ArenaAppleItem.arrival(level, found);
                    long arrived = System.currentTimeMillis();

                    // The scan covers 81 × 81 horizontally and 13 vertically around the arrival
                    // block and stops at the first colosseum stone, in order of dx, then dz, then
                    // dy.
                    BlockPos origin = BlockPos.m_274446_(foot);
                    BlockPos there = null;
                    outer:
                    for (int dx = -40; dx <= 40; dx++) {
                        for (int dz = -40; dz <= 40; dz++) {
                            for (int dy = -6; dy <= 6; dy++) {
                                BlockPos p = origin.m_7918_(dx, dy, dz);
                                if (level.m_8055_(p).m_60734_() instanceof ColosseumStoneBlock) {
                                    there = p;
                                    break outer;
                                }
                            }
                        }
                    }

                    // the ring is found from the colosseum stone near where the
                    // apple sets you down
                    boolean inside = false;
                    if (there != null) {
                        Arena ring = Arena.find(level, there);
                        // The arrival point passes only when the ring found from that stone
                        // contains it.
                        inside = ring != null && ring.contains(foot);
                        log("its stone at {}: ring {} x {} open={}, the apple sets you down at {} - inside the ring: {} ({} ms to arrive)",
                                there, ring == null ? 0 : ring.width(), ring == null ? 0 : ring.depth(),
                                ring != null && ring.open, origin, inside, arrived - searched);

                        // A wider box, 81 × 6 × 81 around the found stone, for void left by the
                        // generated structure.
                        int[] clean = voidAndStone(level, there.m_7918_(-40, -2, -40), there.m_7918_(40, 3, 40));
                        log("structure void around that generated colosseum: {}", clean[0]);
                    } else {
                        log("FAIL: no colosseum stone near {} - the structure did not place its stone", origin);
                    }
                }

                log("done");
                // The counter is reset before the server stops, so no later tick repeats the
                // checks.
                ticks = -1;
                level.m_7654_().m_7570_(false);
            }
        } catch (RuntimeException e) {
            // Any runtime failure is logged with its stack trace and ends the run the same way as
            // a finish.
            BksInvaders.LOGGER.error("[invaders arenatest] FAILED", e);
            ticks = -1;
            level.m_7654_().m_7570_(false);
        }
    }
}
