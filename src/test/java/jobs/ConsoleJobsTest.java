/*
 * Builds a temporary game folder with a two-entry duel plan, runs one long client session of
 * console lines and mod commands, then edits the config that session wrote and starts a second
 * session in the same folder. Both outputs and the original config text sit in static fields set
 * once in @BeforeAll. Each test searches them, several within windows cut between marker lines, so
 * reordering the script can move text out of the window a test reads.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start, its ticks and living events, and the commands, from the console: one client session, then a second start after a config edit. */
class ConsoleJobsTest {
    static Path dir;
    static String a, b, toml;

    @BeforeAll
    static void sessions() throws Exception {
        dir = Files.createTempDirectory("bks_console");
        Files.createDirectories(dir.resolve("config"));
        // gs1 names a weapon duel and en1 an encounter; the /invader test lines and the two-duel
        // plan count depend on these entries.
        Files.writeString(dir.resolve("config/bks_invaders_tests.json"), "{\"tests\":[{\"id\":\"gs1\",\"block\":\"Basics\","
                + "\"title\":\"Greatsword probe\",\"weapon\":\"greatsword\",\"tier\":4,\"minds\":\"duelist\",\"health\":60},"
                + "{\"id\":\"en1\",\"title\":\"Iron bandit\",\"encounter\":\"iron\",\"minds\":\"duelist\"}]}");
        a = Session.run(dir, "client", java.util.List.of(), "/invasion", "/invader tags", "/invader kit", "/invader stats",
                // Living events: an ally's attack, a death taken over by a fight, then by a match.
                "give bks_invaders:apple_of_kinship", "use", "attack", "tp 0.5 64 -40.5", "/invader spawn straight_sword 3 duelist", "attack 0.5 64 -34.5", "tp 0.5 64 0.5",
                "give bks_invaders:apple_of_blood", "use", "hurt 100", "tick 20", "give bks_invaders:colosseum_stone", "useon 0 63 4",
                "useon 0 64 4", "click Ranked", "click Fight ranked opponents", "tick 80", "hurt 100", "tick 20",
                "/invasion maker", "screen", "type Ser Testa", "click Save", "close", "/invader made", "/invader made Ser Testa",
                "/invader made Nobody", "/invader spawn straight_sword 5 duelist", "/invader spawn katana 4 berserker,duelist",
                "/invader spawn straight_sword 5 nosuchmind", "/invader spawn straight_sword 11 duelist", "/invader tags",
                "/invader kit", "/invader log on", "tick 40", "/invader log off", "tick 20", "/invader stats", "/invader stats save", "gamemode creative",
                "/invader bandit_king", "/invader camp_leader", "/invader bandit", "/invader bandit katana sit",
                "/invader bandit katana dance", "/invader arena build", "/invader encounter iron", "/invader encounter nosuch",
                "/invader test list", "/invader test gs1", "/invader test en1", "/invader test nosuch", "/invader test stop",
                "/camps", "/camps chest 40 64 40 bks_invaders:chests/camp_supplies", "/camps chest 40 64 40", "give minecraft:chest",
                "useon 39 63 39", "/camps capture Bad 38 63 38 42 66 42 full", "/camps capture far 38 63 38 42 66 42 full",
                "/camps capture near 40 63 40 44 66 44 encounters", "/camps interval far 120", "/camps interval nosuch 120",
                "/camps interval far 59", "/camps invasion far 40 64 40", "/camps invasion far 39 64 39", "break 40 64 40",
                "/camps reset far", "/invader census", "/invader census", "tick 200", "block 40 64 40", "/camps list",
                "/camps remove far", "/camps list", "/invader selftest", "gamemode survival", "useon 0 64 4", "click Ranked",
                "click Fight ranked opponents");
        // The config is read after the first session wrote it, and the original text is kept for
        // the default checks.
        toml = Files.readString(dir.resolve("config/bks_invaders.toml"));
        // Each replace only takes effect if the default line appears exactly; raising both tier
        // bounds to 10 is what makes the second session's invasion read T10.
        Files.writeString(dir.resolve("config/bks_invaders.toml"),
                toml.replace("tierMin = 3", "tierMin = 10").replace("tierMax = 8", "tierMax = 10")
                        .replace("madeInvaderShare = 0.2", "madeInvaderShare = 0.0"));
        b = Session.run(dir, "", java.util.List.of(), "give bks_invaders:red_sign_soapstone", "use",
                "/invader encounter bandit_king", "entities");
    }

    static void has(String out, String... lines) {
        for (String l : lines) assertTrue(out.contains(l), l + "\n--- in ---\n" + out);
    }

    /** The output between two markers (each the first after the previous). */
    static String between(String from, String to) {
        int i = a.indexOf(from);
        return a.substring(i, a.indexOf(to, i));
    }

    @Test
    void bootWritesTheConfigAndReadsAnEditOnTheNextStart() {
        has(toml, "[invasions]", "[invader]", "[debug]", "tierMax = 8", "madeInvaderShare = 0.2");
        // (?s) lets the match span lines; T10 shows that the edited tier bounds were read on the
        // second start.
        assertTrue(b.matches("(?s).*\\[chat] \\S.* has invaded\\. T10 · .*"), b);
    }

    @Test
    void ticksRunWithoutError() {
        // The chest broken at 40 64 40 must be back as a camp chest after the queued reset and 200
        // ticks.
        has(a, "Server stopped", "[console] 40 64 40: Block{bks_invaders:camp_chest}", "far: full, 0 bandits, 2 container blocks, due in 1");
        assertFalse(a.contains("ERROR ") || a.contains("Console line '"), a);
    }

    @Test
    void livingEvents() {
        has(between("Holding 1 apple_of_kinship", "Holding 1 apple_of_blood"), "has been summoned to help you.", ": false", ": true");
        has(between("Holding 1 apple_of_blood", "Holding 1 colosseum_stone"), "You have been defeated. You are sent home.", "-> 5.0");
        // In the ranked match window, the fall must end the match as a defeat, not as a player
        // death.
        String match = between("[title] Fight!", "[console] hurt");
        has(match, "[subtitle] you fell", "[title] Defeat");
        assertFalse(match.contains("Player died"));
        // lastIndexOf picks the final ranked click, after the switch back to survival, where the
        // player leaves before the fight.
        has(a.substring(a.lastIndexOf("clicked 'Fight ranked opponents'")), "You left before the fight began. No result.");
    }

    @Test void invasionCommand() { has(a, "[chat] No invader has come for you yet."); }

    @Test void makerCommand() { has(a, "[screen] opened Invader maker", "INVADER MAKER   0 of 64 made in this world"); }

    @Test
    void spawnCommand() {
        has(a, "Summoned: ", " · T5 · Duelist · Iron Sword", " · T4 · Berserker/Duelist · ",
                "[chat] No archetype in 'nosuchmind'. Try: berserker, brawler,", "Integer must not be more than 10, found 11");
    }

    @Test
    void leaderCommands() {
        // The refusal and the next summon line must be adjacent, so nothing may print between the
        // two commands.
        has(a, "[chat] The Bandit King can only be summoned inside the Grand Fort.\n[chat] Summoned: Bandit · T1 · Duelist");
    }

    @Test void banditCommand() { has(a, "[chat] Bandit summoned.\n[chat] Bandit summoned.\n[chat] Activity: auto, stand, sit or sleep."); }

    @Test void arenaCommand() { has(a, "[chat] The colosseum template is missing."); }

    @Test
    void madeCommand() {
        // Ser Testa is the invader saved on the maker screen earlier in the script.
        has(a, "[chat] 1 made invaders:\n[chat]   Ser Testa - tier 5 Duelist, iron_sword, 0 of 12 moves made (by Player)",
                "[chat] Summoned: Ser Testa · T5 · ", "[chat] No made invader named Nobody (/invader made lists them).");
    }

    @Test
    void encounterCommand() {
        has(a, "[chat] Iron Bandit — A2", "[chat] Unknown encounter: nosuch");
        // The king is dressed as himself, not as another chief.
        assertTrue(b.matches("(?s).*'Bandit King' at [-\\d. ]+ health 400\\.0\n.*"), b);
    }

    @Test
    void tagsCommand() {
        // Three refusals in a row come from the three invader commands at the start, before any
        // invader is spawned.
        has(a, "[chat] No invader within 48 blocks.\n[chat] No invader within 48 blocks.\n[chat] No invader within 48 blocks.",
                " reads you as: ");
    }

    /**
     * The window from the tier 11 error to logging on covers the second /invader tags and /invader
     * kit.
     */
    @Test void kitCommand() { has(between("[chat] Integer must not", "decision log ON"), "), charge 3-16 ticks:", "[chat] LIGHT "); }

    @Test
    void duelTestCommands() {
        has(a, "[chat] Test plan (2 duels) - /invader test <id>", "[chat] gs1  Greatsword probe  [greatsword T4 duelist]",
                "[chat] TEST gs1 (Basics) - Greatsword probe\n[chat] Invader: T4 · Duelist · ", ", 60 hp",
                "[chat] TEST en1 () - Iron bandit\n[chat] Invader: T2 · Bandit", "[chat] No test 'nosuch' in the plan.",
                "[chat] Stopped 1 review duel(s); fight records saved.");
    }

    @Test
    void statsCommand() throws Exception {
        has(a, "[chat] Fight ", "Written: bks_invaders/fights/", "[chat] Wrote the fight records of ");
        try (var files = Files.list(dir.resolve("bks_invaders/fights"))) {
            // The stats save writes files under the game folder; at least one .events.tsv must be
            // there.
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".events.tsv")));
        }
    }

    @Test
    void logCommand() {
        assertTrue(between("decision log ON", "decision log off").contains("[duel "));
        // Between logging off and the stats save, no duel log line may appear.
        assertFalse(between("decision log off", "[chat] Wrote the fight").contains("[duel "));
    }

    @Test
    void selfTestCommand() {
        has(a, "[chat] Greatsword (", ", TWO_HAND: ", ", ONE_HAND: ", "[chat]    LIGHT#1 ", "[chat] Armaments names that did not resolve: ");
    }

    @Test
    void censusCommand() {
        // A second /invader census while one runs must be refused on the very next line.
        has(a, "[chat] Census started: it reads a few attacks a tick and reports when done.\n[chat] A census is already running.",
                "[chat] census: ");
        assertTrue(Files.exists(dir.resolve("bks_invaders/census.txt")) && Files.exists(dir.resolve("bks_invaders/census.json")));
    }

    @Test
    void campsCommands() {
        has(a, "[chat] /camps capture <name>", "Refill chest placed. Loot table: bks_invaders:chests/camp_supplies.",
                "Choose an air block;", "Use a short lowercase location name", "[chat] Registered far with 0 bandits and 2 container",
                "[chat] Reset locations cannot overlap.", "[chat] Reset interval updated;", "[chat] Unknown location in this dimension.",
                "Integer must not be less than 60, found 59", "[chat] Choose an ordinary Minecraft chest.",
                "[chat] Chest invasion bound to this location.", "[chat] Reset queued;",
                "[chat] Reset registration removed;", "[chat] No reset locations registered in this dimension.");
    }
}
