package launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the launcher in a JVM of its own, in a working directory of the caller's choice, feeds it
 * console lines (then {@code stop}) and returns everything it printed.
 */
public final class Session {
    private Session() {
    }

    /** A session in a fresh directory; {@code props} are system properties such as "bksinvaders.arttest=true". */
    public static String run(String args, List<String> props, String... lines) throws Exception {
        return run(Files.createTempDirectory("bks_session"), args, props, lines);
    }

    public static String run(String... lines) throws Exception {
        return run("", List.of(), lines);
    }

    public static String run(Path dir, String args, List<String> props, String... lines) throws Exception {
        return runMain("launcher.Launcher", dir, args, props, lines);
    }

    /** As {@link #run(Path, String, List, String...)} with another main class (one that ends by starting the launcher). */
    public static String runMain(String main, Path dir, String args, List<String> props, String... lines) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String p : props) cmd.add("-D" + p);
        cmd.add(main);
        if (!args.isEmpty()) cmd.add(args);
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        try (var in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        var out = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        if (!process.waitFor(5, TimeUnit.MINUTES)) process.destroyForcibly();
        return out.get();
    }
}
