/*
 * Runs the launcher through Session and checks only what it printed, with has() searching for each
 * expected phrase. The @BeforeAll method writes a config file into a temporary world directory,
 * then starts the launcher on that directory twice, so output a belongs to the first start and
 * output b to the second, which reads whatever the first one saved. The recharge test uses a
 * directory of its own. Because a and b are shared static fields filled once, each test reads the
 * same two runs, and none of them changes state.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The items from the console. The first start has quick ambient invasions, a one-minute Tongue
 * and a one-minute red call in its config; the second start of the same world sees the saved recharge and census stamp.
 */
class ItemJobsTest {
    static String a, b;

    @BeforeAll
    static void sessions() throws Exception {
        Path dir = Files.createTempDirectory("bks_items");
        // The config folder has to exist first, since Files.writeString does not create missing
        // parent directories.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/bks_invaders.toml"), "[invasions]\nambientMinInterval = 200\n"
                + "ambientMaxInterval = 200\nambientChance = 1.0\nminDistanceFromSpawn = 0\ntongueMinutes = 1\nredCallMinutes = 1\n");
        // The order of these lines is what the tests read back. Each "/invasion" query follows an
        // item use, so its reply shows that use. "tick 1500" is 75 seconds at Minecraft's 20 ticks
        // a second. That is longer than the one-minute Tongue in the config, which is why the
        // Tongue's end message appears later. The second soapstone use, after "attack 500" and
        // "tick 20", is expected to produce the "already here" reply.
        a = Session.run(dir, "", List.of(), "/invasion", "give bks_invaders:apple_of_respite", "use", "/invasion",
                "give bks_invaders:apple_of_balance", "use", "give bks_invaders:taunters_tongue", "use", "/invasion",
                "tick 1500", "/invasion", "give bks_invaders:apple_of_challenge", "use", "/invasion",
                "give bks_invaders:red_sign_soapstone", "use", "attack 500", "tick 20",
                "give bks_invaders:red_sign_soapstone", "use", "give bks_invaders:apple_of_kinship", "use",
                "give bks_invaders:apple_of_the_hunter", "use");
        // Same directory as the first run. The apple of kinship is used again here so its saved
        // recharge from run a shows up. The closing "tick 1250" (about 62 seconds) outlasts the
        // one-minute red call, and the "sent home" check in b depends on it.
        b = Session.run(dir, "", List.of(), "give bks_invaders:apple_of_kinship", "use", "give bks_invaders:apple_of_blood", "use",
                "give bks_invaders:apple_of_the_arena", "use", "give bks_invaders:apple_of_the_seven", "use",
                "give bks_invaders:grand_fort_orb", "use", "creative bks_invaders:invaders", "creative bks_invaders:invaders 30",
                "sneak", "use", "sneak", "useon 3 63 3", "gamemode creative", "tick 1250");
    }

    /**
     * Uses the Supplier form of assertTrue, so the failure message, which holds the whole output,
     * is built only when a part is missing.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
    }

    @Test
    void invasionApplesAndTheTongueReachTheDirector() {
        has(a, "[chat] No invader has come for you yet.", "Invaders will come less often for 8 hours.",
                "No invader has come for you yet. Apple of Respite: 8 h 0 min left.", "Invasions are back to their usual pace.",
                "Invaders are drawn to you for 1 minutes.", "Taunter's Tongue: 1 min left.", "Invaders will come more often for 8 hours.");
    }

    @Test
    void theDirectorTicksAmbientInvasionsAndScalesItsCooldowns() {
        has(a, "The Taunter's Tongue falls silent.", " has invaded.", "Next invasion: a new place 20 min, the same place 40 min.",
                "Next invasion: a new place 10 min, the same place 20 min. Apple of Challenge: 8 h 0 min left.");
    }

    @Test
    void theSoapstoneCallsAnInvaderUnlessOneIsHere() {
        has(a, "[actionbar] Someone is already here.");
        // More than two pieces means the phrase appears at least twice. For example, "x has
        // invaded. y has invaded. z" splits into 3 pieces.
        assertTrue(a.split(" has invaded\\.").length > 2, a);
    }

    @Test
    void anInvasionFightClosesOnTheInvadersDeath() {
        has(a, "The invader has been defeated.", "[Invader Repelled]");
    }

    @Test
    void summonApplesStartTheirFightsThenRechargeAndARedCallRunsOut() {
        has(a, " has been summoned to help you.", "You are in a fight already.");
        has(b, "[actionbar] It recharges: ", "You invade: defeat ", "The invasion has run its time. You are sent home.");
    }

    @Test
    void aRechargeOfWholeMinutesShowsThatManyMinutes() throws Exception {
        // A directory of its own, so this pair of runs is not affected by the shared sessions. The
        // first run starts the recharge, and the second run's use reads it back from the saved
        // world.
        Path dir = Files.createTempDirectory("bks_recharge");
        Session.run(dir, "", List.of(), "give bks_invaders:apple_of_kinship", "use");
        has(Session.run(dir, "", List.of(), "give bks_invaders:apple_of_kinship", "use"), "[actionbar] It recharges: 40 min");
    }

    @Test
    void arenaApplesAndTheOrbSayWhyTheyCannotGo() {
        has(b, "No colosseum within reach.", "No tourney ground within reach.", "Structures do not generate in this world.");
    }

    @Test
    void creativeEggsSpawnFromTheirTagsAndStepTheirTier() {
        has(b, "BK's Invaders: 605 items", "Holding Invader: Relentless T5 · Straight Sword", "[actionbar] Tier 6",
                " · T6 · Relentless · ");
        // U+FFFD is the replacement character that appears when bytes fail to decode. Session
        // reads the output as UTF-8, so this checks that text such as "·" came through intact.
        assertTrue(!b.contains("\ufffd"));
    }

    @Test
    void theCensusIsSkippedWhenItsStampIsCurrent() {
        // Both runs share one directory, so the stamp written in the first start is still there
        // for the second start to find.
        assertTrue(a.contains("[invaders census] started") && !b.contains("[invaders census] started"), b);
    }
}
