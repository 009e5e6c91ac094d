/*
 * Starts a session with one harness switched on by a system property and checks the lines that
 * harness prints. The server harness covers saving, naming, spawn eggs, an NBT round trip and a
 * duel. The client harnesses cover drawing every maker state and baked looks and textures, and
 * each ends at the title screen.
 */
package com.welneto.maker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import launcher.Session;
import org.junit.jupiter.api.Test;

/** The makertest harness (the maker's server rules) and the client harnesses on the title screen. */
class MakerHarnessesTest {
    @Test
    void makertestSavesRefusesEggsAndRoundTrips() throws Exception {
        // The trailing halted? line is sent after the ticks, and the last assertion requires that
        // it is never reported as unknown, so the harness must halt the session before the console
        // reads it.
        String out = Session.run("", List.of("bksinvaders.makertest=true"), "tick 4000", "halted?");
        assertTrue(out.contains("[invaders makertest] saved: Ser Test the Made"), out);
        assertTrue(out.contains("an empty name refused: true"), "blank name");
        // (?s) lets each .* span line breaks in the output.
        assertTrue(out.matches("(?s).*makertest\\] catalogue: .* read back true.*"), "catalogue over the buffer");
        assertTrue(out.contains("egg: 'Invader: Ser Test the Made' makes 'Ser Test the Made'"), "egg");
        assertTrue(out.contains("round trip: moves 0 -> 0, mind 'Own Berserker' -> 'Own Berserker'"), "NBT");
        assertTrue(out.contains("[invaders makertest] duel over:"), "phase 1");
        assertFalse(out.contains("Unknown console command: halted?"), "halts");
    }

    @Test
    void clientHarnessesRunOnTheTitleScreen() throws Exception {
        String maker = Session.run("client", List.of("bksinvaders.makerclient=true"));
        assertTrue(maker.contains("[invaders makerclient] state 7:") && maker.contains("done: every state drawn"), maker);
        assertTrue(maker.contains("Client stopped at the title screen"), "mc.stop()");
        String looks = Session.run("client", List.of("bksinvaders.clienttest=true"));
        assertTrue(looks.contains("[invaders clienttest] looks baked") && looks.contains("[invaders garmenttest]"), looks);
        assertTrue(looks.contains(", textures missing 0"), "skins");
        assertTrue(looks.contains("[invaders detailtest] sheets 0, missing belt/buckle pixels or models 0"), "details");
        assertTrue(looks.contains("Client stopped at the title screen"), "mc.stop()");
    }
}
