/*
 * Runs the launcher in this JVM instead of a separate process, feeding it a fixed script and
 * capturing System.out to check four replies, including a parse error.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Starts the mod through the launcher, summons an invader from the console and reads the replies. */
class LauncherTest {
    @Test
    void summonsAndReadsTags() throws Exception {
        // The script ends with "stop" so that Launcher.run returns. The second spawn asks for tier
        // 11, which is above the maximum of 10 and causes the parse error checked below.
        String input = "/invader spawn straight_sword 5 duelist\ntick 20\n/invader tags\n/invader spawn straight_sword 11 duelist\nstop\n";
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // System.out is swapped for the whole JVM. Restoring it in finally keeps later output
        // going to the real console even if run throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(new String[0], new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(original);
        }
        String out = captured.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real console so it appears in the test log.
        System.out.print(out);
        assertTrue(out.contains("[chat] Summoned: "), "summon line");
        assertTrue(out.contains("reads you as:"), "tags reply");
        assertTrue(out.contains("Integer must not be more than 10, found 11"), "parse error");
        assertTrue(out.contains("Server stopped"), "stopped");
    }
}
