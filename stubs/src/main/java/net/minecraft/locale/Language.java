// Stand-in for Minecraft's net.minecraft.locale.Language (host class; not the real source).
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The en_us strings: read from assets/<namespace>/lang/en_us.json on the classpath when first asked. */
public final class Language {
    private static Map<String, String> strings;

    private Language() {}

    public static synchronized String getOrDefault(String key) {
        if (strings == null) {
            strings = new HashMap<>();
            for (String ns : new String[]{"minecraft", "bks_invaders"}) load("assets/" + ns + "/lang/en_us.json");
        }
        return strings.getOrDefault(key, key);
    }

    /** Adds the strings of one lang file on the classpath (missing files are skipped). */
    public static synchronized void load(String resource) {
        if (strings == null) strings = new HashMap<>();
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            o.entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not read {}: {}", resource, e.toString());
        }
    }
}
