/*
 * Runs one client session that uses the Grand Fort orb twice, spawns and kills seven camp bandits
 * one at a time, and places a refill chest. It then checks the printed client registrations, orb
 * answers, loot modifiers and advancements in its output.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In one client session: the client registrations, the Grand Fort orb, loot modifiers, milestones. */
class HostJoinsTest {
    private static String out;

    @BeforeAll
    static void session() throws Exception {
        List<String> lines = new ArrayList<>(List.of("give bks_invaders:grand_fort_orb", "use", "use"));
        // Seven camp bandits, each killed by the player where it appears (6 ahead), its body gone before the next.
        for (int i = 0; i < 7; i++) lines.addAll(List.of("/invader bandit", "attack 0.5 64 6.5 1000", "tick 25"));
        lines.addAll(List.of("/camps chest 2 64 2", "useon 2 64 2"));
        out = Session.run("client", List.of(), lines.toArray(String[]::new));
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so the piece count minus one counts every
     * occurrence, including one at the very end; "a[X]b[X]" gives 3 pieces, so 2 matches.
     */
    private static int count(String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void clientRegistrationsReachTheMod() {
        assertTrue(out.contains("renderers: bks_invaders:invader=InvaderRenderer+HumanoidArmorLayer, bks_invaders:weapon_frame=WeaponFrameRenderer, "
                + "bks_invaders:weapon_rack=WeaponRackRenderer, bks_invaders:mine_lift_platform=MineLiftRenderer, bks_invaders:camp_chest=ChestRenderer"), out);
        assertTrue(out.contains("patched renderers: bks_invaders:invader=PInvaderRenderer+WearableItemLayer"));
        assertTrue(out.contains("reload listeners (run once): [LookModels]"));
        assertTrue(out.contains("colour handlers: [bks_invaders:invader_egg]"));
        assertTrue(out.contains("render types: bks_invaders:candle_stand=cutout, bks_invaders:lantern_bracket=cutout, "
                + "bks_invaders:nightreign_wall_torch=cutout, bks_invaders:spruce_cupboard=cutout"));
        assertFalse(out.contains("did not load from"), "no look model asked for");
    }

    @Test
    void grandFortOrbAnswersForThisWorld() {
        // The flat world generates no structures; the second use falls in the orb's 40-tick debounce.
        assertEquals(1, count("[actionbar] Structures do not generate in this world."), out);
        // The two use lines must print back to back: the first consumed, the second failing.
        assertTrue(out.contains("[console] use: CONSUME\n[console] use: FAIL"));
    }

    @Test
    void lootModifierAndMilestones() {
        assertTrue(out.contains("Global loot modifiers: [bks_invaders:complete_armour_set=CompleteArmourSetModifier]"), out);
        // Exactly one of each advancement, and none for fifty, with all seven attacks landing.
        assertEquals(1, count("Player has made the advancement [Bandit Slayer]"));
        assertEquals(1, count("Player has made the advancement [Seven Bandits]"));
        assertEquals(0, count("[Fifty Bandits]"));
        assertEquals(7, count("attack Bandit: true"));
        int sixth = -1;
        // Finds the sixth successful attack; the Seven Bandits line must come after it, so the
        // seventh kill earns it.
        for (int i = 0; i < 6; i++) sixth = out.indexOf("attack Bandit: true", sixth + 1);
        assertTrue(out.indexOf("[Seven Bandits]") > sixth, "the seventh kill completes it");
    }
}
