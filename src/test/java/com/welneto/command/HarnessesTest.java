/*
 * Starts the game once per test with bksinvaders switches that turn on built-in harnesses, lets it
 * tick, and checks the harness lines in the output. run gives each plain name the value true,
 * ticks the given number of times, and then sends halted? as a console line.
 */
package com.welneto.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import launcher.Session;
import org.junit.jupiter.api.Test;

/**
 * In-game harnesses started by their properties. A console line after the ticks is read only
 * when the harness did not halt the server.
 */
class HarnessesTest {
    /**
     * Has to match the error printed for the halted? line exactly; otherwise a server that never
     * halted would go unnoticed.
     */
    static final String STILL_RUNNING = "Unknown console command: halted?";

    static String run(int ticks, String... harnesses) throws Exception {
        List<String> props = new ArrayList<>();
        // A name given as name=value keeps its value: clipsweep=epicfight becomes
        // bksinvaders.clipsweep=epicfight, while arenatest becomes bksinvaders.arenatest=true.
        for (String h : harnesses) props.add("bksinvaders." + (h.contains("=") ? h : h + "=true"));
        return Session.run("", props, "tick " + ticks, "halted?");
    }

    @Test
    void arenaSelftestFightColosseumTrialOnStart() throws Exception {
        String out = run(300, "arenatest", "selftest", "fighttest", "colosseumtest", "trialtest");
        // 32 x 32 gives an area of 1024; the LARGE stone's 48 x 48 gives 2304.
        assertTrue(out.contains("[invaders arenatest] open ground: arena true open=true 32 x 32 area 1024"), "Arena.find square");
        assertTrue(out.contains("[invaders arenatest] large: 48 x 48 area 2304"), "LARGE stone");
        assertTrue(out.contains("the tester in front of the stone is inside: true"), "contains");
        assertTrue(out.contains("ranked 1v1 in the open square: in a match true"), "startRanked");
        // (?s) lets .* run across newlines, and \d+ accepts any number of weapon kits.
        assertTrue(out.matches("(?s).*\\[invaders selftest\\] done: \\d+ weapon kits read.*"), "selftest");
        assertTrue(out.contains("[invaders fighttest] ") && out.contains("in fight1"), "fighttest");
        assertTrue(out.contains("[invaders colosseumtest]") && out.contains("[invaders trialtest]"), "colosseum and trial");
        assertTrue(out.contains("[invaders arenatest] done") && !out.contains(STILL_RUNNING), "arenatest halts");
    }

    @Test
    void blockAndEntitySubscribersCheckUpToTheAbsentMods() throws Exception {
        String out = run(20, "decorationtest", "nightreignproptest", "weaponframetest", "weaponracktest");
        // Armaments (er_animations) and the review templates are absent: each test fails there, by its own design.
        assertTrue(out.contains("[decoration test] FAIL after 15 checks") && out.contains("BK weapon present"), "decoration");
        assertTrue(out.contains("[weapon rack test] FAIL after 17 checks") && out.contains("installed BK weapon in tag"), "rack");
        assertTrue(out.contains("[Nightreign prop test] FAIL after 825 checks"), "props");
        assertTrue(out.contains("[weapon frame test]") && !out.contains(STILL_RUNNING), "frame; halted");
    }

    @Test
    void heldItemAndClipSweepRunAndHalt() throws Exception {
        String held = run(300, "helditemtest");
        assertTrue(held.contains("the invader lived through iron -> golden -> iron -> empty: true"), held);
        assertTrue(held.contains("[invaders helditemtest] done") && !held.contains(STILL_RUNNING), "helditem halts");
        String sweep = run(1000, "clipsweep=epicfight");
        assertTrue(sweep.matches("(?s).*clipsweep\\] done: \\d+ clips played, the server lived; 0 threw.*"), sweep);
        assertFalse(sweep.contains(STILL_RUNNING), "clipsweep halts");
    }

    @Test
    void randomSelfDuelRunsAndLaterStartersStillStart() throws Exception {
        // The output shows one random duel, over after 3 seconds, and the server halting
        // afterwards because of selfduel.stop.
        String out = run(600, "selfduel", "selfduel.random=1", "selfduel.seconds=3", "selfduel.stop");
        assertTrue(out.contains("[invaders selfduel] 1 random duels"), out);
        int duel = out.indexOf("[invaders selfduel] 1 random duels");
        // indexOf returns -1 when the census line is missing, and that also fails this check.
        assertTrue(out.indexOf("[invaders census] started") > duel, "the census started after the self-duel");
        assertTrue(out.contains("[invaders selfduel] over after 3s") && out.contains("all duels done"), "duel over");
        assertFalse(out.contains(STILL_RUNNING), ".stop halts");
    }
}
