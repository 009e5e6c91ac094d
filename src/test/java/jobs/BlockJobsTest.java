/*
 * A @BeforeAll step drives one client session through a fixed console script that places, uses and
 * breaks the mod's blocks, and keeps its output; each test only searches that transcript. Later
 * checks depend on blocks and entities left by earlier steps, so the script's order and
 * coordinates must change together with the expected strings.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's blocks placed, used and broken from the console, in one client session. */
class BlockJobsTest {
    static String out;

    @BeforeAll
    static void session() throws Exception {
        // Using a block at y 63 places onto its top at y 64, which is where the later block and
        // break lines look.
        out = Session.run("client", List.of(),
                "give bks_invaders:colosseum_stone", "useon 5 63 0", "useon 5 64 0", "screen", "click 48x48", "tick 2",
                "block 5 64 0", "close",
                "give bks_invaders:camp_chest", "useon 3 63 3", "block 3 64 3", "useon 3 64 3", "break 3 64 3", "entities 6",
                "give bks_invaders:supply_crate", "useon 1 63 -3", "useon 1 64 -3", "give minecraft:stone", "sneak",
                "useon 1 64 -3", "sneak", "useon 1 64 -3",
                "give minecraft:stone", "useon 5 63 5", "give bks_invaders:lantern_bracket", "useon 5 64 5 north",
                "give bks_invaders:spruce_wall_shelf", "useon 5 64 5 west", "give bks_invaders:candle_stand", "useon 6 63 6",
                "block 5 64 4", "block 4 64 5", "block 6 64 6", "break 5 64 5", "block 5 64 4",
                "give bks_invaders:nightreign_bench", "useon 0 63 -6", "block -1 64 -6", "break 0 64 -6", "block -1 64 -6",
                "give bks_invaders:brown_wool_stairs", "useon -3 63 -6", "block -3 64 -6",
                "give bks_invaders:mine_lift 2", "useon 6 63 -10", "useon 6 64 -10", "useon 6 68 -10", "useon 6 64 -10",
                "useon 6 64 -10", "tick 30", "entities 12",
                "give bks_invaders:weapon_rack", "useon -3 63 -3", "give minecraft:iron_sword", "interact -2.5 65 -2.5",
                "sneak", "interact -2.5 65 -2.5", "sneak", "nbt -2.5 65 -2.5", "interact -2.5 65 -2.5", "attack -2.5 65 -2.5",
                "give bks_invaders:weapon_frame", "useon -6 63 0", "tick 2", "entities 8");
    }

    static void has(String... parts) {
        // The message is built only on failure and carries the whole output.
        for (String p : parts) assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
    }

    @Test
    void theColosseumStoneFacesItsArenaOpensItsScreenAndTogglesItsSize() {
        has("5 64 0: Block{bks_invaders:colosseum_stone}[facing=west,large=true]", "Menu open: ColosseumMenu", "COLOSSEUM",
                "[[32x32]]");
    }

    @Test
    void theCampChestArmsItsLootOpensAndBreaksToAChest() {
        has("RefillTable:\"bks_invaders:chests/camp_supplies\",NextRefill:-1L", "Menu open: ChestMenu", " 1 chest");
    }

    @Test
    void storageOpensUnlessItsAccessSideIsBlocked() {
        // The first window runs from holding the crate to the next stone given, covering the open
        // before anything blocks it.
        int at = out.indexOf("Holding 1 supply_crate");
        String crate = out.substring(at, out.indexOf("Holding 1 stone", at + 1));
        assertTrue(crate.contains("Menu open: ChestMenu"), crate);
        // The second window starts where sneaking is toggled back off, after the sneaking use with
        // stone in hand, and covers the final use, which must open nothing.
        String blocked = out.substring(out.indexOf("Sneaking: false", at), out.indexOf("Holding 1 stone", out.indexOf("Sneaking: false", at)));
        assertFalse(blocked.contains("Menu open"), blocked);
    }

    @Test
    void decorationsTakeTheirFaceAndFallWithTheirWall() {
        // The bracket used on 5 64 5 facing north sits at 5 64 4 and turns to air once 5 64 5 is
        // broken.
        has("5 64 4: Block{bks_invaders:lantern_bracket}[facing=north]", "4 64 5: Block{bks_invaders:spruce_wall_shelf}[facing=west]",
                "6 64 6: Block{bks_invaders:candle_stand}", "5 64 4: Block{minecraft:air}", " 1 lantern_bracket");
    }

    @Test
    void propsAndStairsPlaceWholeAndBreakWhole() {
        // The bench placed at 0 64 -6 also fills -1 64 -6 as part 1, and breaking 0 64 -6 clears
        // that cell too.
        has("-1 64 -6: Block{bks_invaders:nightreign_bench}[facing=south,part=1]", "-1 64 -6: Block{minecraft:air}",
                "-3 64 -6: Block{bks_invaders:brown_wool_stairs}");
    }

    @Test
    void theMineLiftPairsItsControlsAndMovesItsPlatform() {
        has("Place a second lift control directly above or below", "Lift ready. Step onto the platform, then use the control again.");
        // The platform sits at x 6.50, z -7.50, with y anywhere from 65 to 67.99 after 30 ticks.
        assertTrue(out.matches("(?s).*'Mine Lift Platform' at 6\\.50 6[5-7]\\.\\d\\d -7\\.50.*"), "on its way up");
    }

    @Test
    void theWeaponRackTakesRotatesAndGivesBackAWeaponAndTheFrameBecomesAnItemFrame() {
        // The first interact takes the sword from the hand, the nbt line shows it stored with
        // RackRotations 8, the next interact gives it back, and attacking removes the rack.
        has("interact Weapon Rack: CONSUME, holding 0 air", "RackRotations:8,Weapon1:{id:\"minecraft:iron_sword\"",
                "interact Weapon Rack: CONSUME, holding 1 iron_sword", "attack Weapon Rack: true", " 1 weapon_rack",
                "minecraft:item_frame");
    }
}
