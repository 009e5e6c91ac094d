package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Invaders, bandits and sites from the console; a second start of the same world for the login clear award. */
class InvaderJobsTest {
    static Path dir;
    static String a, b;

    @BeforeAll
    static void sessions() throws Exception {
        dir = Files.createTempDirectory("bks_invaders_f");
        a = Session.run(dir, "", List.of(),
                // A site with a bandit and a camp chest, changed, then reset from afar.
                "/invader bandit straight_sword stand", "/camps chest 2 64 6", "give minecraft:stone", "useon 3 63 8",
                "/camps capture camp1 -2 63 3 4 67 10 full", "/camps capture big 0 60 -300 200 61 -299 full",
                "break 3 64 8", "useon 2 64 6", "attack 0.5 64 6.5 10", "tp 40 64 0.5", "/camps reset camp1", "tick 45",
                "block 3 64 8", "block 2 64 6", "nbt 0.5 64 6.5",
                // An invader dresses, duels, drinks when hurt and given room, records its fight, dies.
                "/invader log on", "/invader spawn straight_sword 5 duelist", "tick 40", "/invader kit", "attack 50",
                "tp 52 64 12", "tick 60", "/invader stats", "attack 500", "tick 5", "/invader log off",
                // A bandit sits on a seat marker over a wool slab while no one is near.
                "tp -30.5 64 0.5", "give bks_invaders:white_wool_slab", "useon -28 63 4", "give bks_invaders:seat_marker",
                "useon -28 64 4", "/invader bandit straight_sword sit", "tp 60 64 60", "tick 60", "nbt -27.5 64.5 4.3",
                // A site cleared while its last killer is in creative: the award waits for the next login.
                "tp 30.5 64 0.5 0", "/invader bandit straight_sword stand", "/invader bandit straight_sword stand",
                "/camps capture camp2 28 63 4 33 67 9 encounters", "attack 30.5 64 6.5 500", "gamemode creative",
                "tick 25", "attack 30.5 64 6.5 500", "gamemode survival");
        b = Session.run(dir, "", List.of());
    }

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
    }

    @Test
    void anInvaderDressesDrinksAndIsRecorded() throws Exception {
        has(a, "[chat] Summoned: ", " · T5 · Duelist · Iron Sword", "HEAL - drinking in an opening", "Written: bks_invaders/fights/");
        assertTrue(Files.readString(dir.resolve("bks_invaders/fights/index.tsv")).contains("the invader died"));
    }

    @Test
    void theDuelBrainLogsItsDecisionsAndReadsTheKitOfAStandInSword() {
        has(a, "Invader decision log ON", "[duel ", "Straight Sword (", "LIGHT sword_", "DASH sword_", "Invader decision log off");
    }

    @Test
    void aBanditSitsOnASeatMarker() {
        has(a, "Bandit: {Pos:[-27.5d,64.5d,4.3d]", "bandit_activity:\"sit\"");
    }

    @Test
    void aSiteResetsItsBlocksChestAndResidentFromTheirSnapshot() {
        has(a, "Registered camp1 with 1 bandits and 1 container blocks", "Reset queued;", "[console] 3 64 8: Block{minecraft:stone}",
                "LootTable:\"bks_invaders:chests/camp_supplies\",RefillTable:\"bks_invaders:chests/camp_supplies\",NextRefill:72020L,ResetSite:\"camp1\"",
                "CustomName:\"Bandit\",ForgeData:{bks_reset_site:\"camp1\",bks_reset_generation:1L");
        assertTrue(a.lines().anyMatch(l -> l.contains("bks_reset_generation:1L") && l.contains("Health:30.0f")), "back at full health");
    }

    @Test
    void aSiteTooLargeIsRefused() {
        has(a, "Location limit: 128 blocks per axis and 262144 blocks total.");
    }

    @Test
    void aClearMadeInCreativeIsAwardedAtTheNextLogin() {
        has(a, "Registered camp2 with 2 bandits and 0 container blocks", "[Bandit Slayer]");
        assertTrue(!a.contains("[Camp Cleared]") && b.contains("[Camp Cleared]"), b);
    }
}
