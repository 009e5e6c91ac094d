/*
 * Runs three scripted client sessions once, keeps each session's full text output in a, b and c,
 * and has each test search that output for lines the game printed. Sessions a and b get the same
 * temporary directory, so b starts from the world a left behind, with its made invaders and ranked
 * record. Session c is started without that directory argument. Before a starts, a colosseum data
 * file holding an old crowns record is written into the directory.
 */
package com.welneto.colosseum;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import launcher.Session;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With the client: the stone's screen, its store, fights, the maker, and a second session. */
class ColosseumJobsTest {
    static String a, b, c;

    @BeforeAll
    static void sessions() throws Exception {
        Path dir = Files.createTempDirectory("bks_colosseum");
        // An old record holding 120 crowns: the first menu open moves them into XP.
        CompoundTag rec = new CompoundTag();
        rec.m_128405_("crowns", 120);
        CompoundTag players = new CompoundTag();
        // The record is keyed by the name-based UUID of OfflinePlayer:Player; the XP: 112 line
        // asserted later shows the session's player matched it.
        players.m_128365_(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()).toString(), rec);
        CompoundTag data = new CompoundTag(), root = new CompoundTag();
        data.m_128365_("players", players);
        root.m_128365_("data", data);
        // The world/data folder has to exist before writeCompressed can create the file inside it.
        new File(dir.toFile(), "world/data").mkdirs();
        NbtIo.writeCompressed(root, dir.resolve("world/data/bks_invaders_colosseum.dat").toFile());
        // The stone goes on the block at (0,63,3) and the player buys 8 Materials, so 120
        // converted crowns leave 112 XP. The same purchase through a second stone at x 30 gives
        // the distance refusal. Then the player loses a ranked fight by taking 100 damage, saves
        // two made invaders, and leaves a custom fight by teleporting to z 20.
        List<String> l = new ArrayList<>(List.of("tick 40", "give bks_invaders:colosseum_stone", "useon 0 63 3",
                "useon 0 64 3", "click 48x48", "screen", "click Store", "click Materials", "click Buy 8", "tick", "screen",
                "close", "give bks_invaders:colosseum_stone", "useon 30 63 3", "useon 30 64 3", "click Store",
                "click Materials", "click Buy 8", "tick", "screen", "close", "useon 0 64 3", "click Ranked",
                "click Fight ranked opponents", "tick 70", "hurt 100", "tick 5", "useon 0 64 3", "click Custom", "click Maker",
                "click New", "type Ser Console", "click Save", "click New", "type Ser Second", "click Save", "tick", "screen",
                "click Fight it", "tick 70", "tp 0.5 64 20", "tick 5", "/invasion maker"));
        a = Session.run(dir, "client", List.of(), l.toArray(String[]::new));
        // Reuses dir, so the two invaders saved by session a are listed here; it then deletes Ser
        // Second, takes an egg of Ser Console, and breaks the stone at (0,64,3) during a fight
        // with Ser Console.
        b = Session.run(dir, "client", List.of(), "tick 40", "/invader made", "gamemode creative", "/invasion maker",
                "click Ser Second", "click Delete", "click Sure?", "tick", "screen", "click Ser Console", "click Egg", "tick",
                "screen", "close", "gamemode survival", "give bks_invaders:colosseum_stone", "useon 0 63 3", "useon 0 64 3",
                "screen", "click Custom", "click Maker", "click Ser Console", "click Fight it", "tick 70", "break 0 64 3", "tick 5");
        // A 7 x 7 ring of stone with a colosseum stone in its north wall, then a free-for-all on open ground.
        l = new ArrayList<>(List.of("give minecraft:stone 64"));
        // For i from 2 to 8, this builds the north wall at z 3, the south wall at z 11, and the
        // west and east walls at x 1 and x 9 for z 4 to 10, which encloses a 7 x 7 floor. x 5 is
        // left out of the north wall for the colosseum stone.
        for (int i = 2; i <= 8; i++) {
            if (i != 5) l.add("useon " + i + " 63 3");
            l.addAll(List.of("useon " + i + " 63 11", "useon 1 63 " + (i + 2), "useon 9 63 " + (i + 2)));
        }
        l.addAll(List.of("give bks_invaders:colosseum_stone", "useon 5 63 3", "useon 5 64 3", "screen", "click Custom",
                "click Start custom fight", "give bks_invaders:colosseum_stone", "useon 0 63 3", "useon 0 64 3",
                "click Custom", "click <", "click <", "click <", "click Elimination: one life", "click Start custom fight",
                "tick 100"));
        c = Session.run("client", List.of(), l.toArray(String[]::new));
    }

    @Test
    void screenShowsTheArenaAndItsSizes() {
        assertTrue(a.contains("COLOSSEUM   [32x32]   [[48x48]] (off)   Open ground"), "the size toggle reopened the screen");
        assertTrue(c.contains("Ring 7 x 7"), "Arena.find follows a ring of blocks");
        assertTrue(c.contains("[chat] Step inside the ring first."), "a fight from outside the ring");
    }

    @Test
    void storeSendsItsStatusBack() {
        // 120 converted crowns minus 8 for one Buy 8 click leaves 112.
        assertTrue(a.contains("XP: 112   Price per item"), "120 old crowns became XP, 8 paid");
        assertTrue(a.contains("Purchased. Added to your inventory."), "bought");
        assertTrue(a.contains("Move closer to the arena stone."), "refused from 30 blocks");
    }

    @Test
    void fightsStartCountDownAndEnd() {
        assertTrue(a.contains("[chat] Ranked duel: ") && a.contains("[title] 3") && a.contains("[title] Fight!"), "ranked");
        // Only the minus sign is matched, so a rating drop of any size passes.
        assertTrue(a.contains("[subtitle] you fell") && a.contains("[chat] Ranked: -"), "the rank moves when the player falls");
        assertTrue(a.contains("[subtitle] you left the ring") && a.contains("[chat] Custom duel lost."), "out of the ring");
        assertTrue(b.contains("[chat] The colosseum stone is gone. No result."), "stone broken mid-fight");
        assertTrue(b.contains("Ranked duels: 0 won, 1 lost"), "the record was saved");
        assertTrue(c.contains("Free-for-all (4) deathmatch — you are F1") && c.contains("[actionbar] 5:00 | F1 0  F2 0  F3 0  F4 0"), "FFA");
        assertTrue(c.contains("[chat] Players left: Forfeit"), "FFA ends on logout");
    }

    @Test
    void makerSavesDeletesFightsAndPersists() {
        assertTrue(a.contains("[screen] opened Invader maker") && a.contains("Saved Ser Second."), "saved from the stone");
        assertTrue(a.contains("[chat] Custom duel: Ser Second"), "the made invader leads the fight");
        // Both invaders appear because session b reads what session a saved, before Ser Second is
        // deleted.
        assertTrue(b.contains("[chat] 2 made invaders:") && b.contains("Ser Console - tier 5"), "listed in the next session");
        assertTrue(b.contains("Deleted Ser Second.") && b.contains("An egg of Ser Console is in your inventory."), "delete, egg");
        assertTrue(b.contains("[chat] Custom duel: Ser Console") && b.contains("[title] Fight!"), "made-invader fight");
    }
}
