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
        String s = strings.get(key);
        return s != null ? s : key.matches("(item|block)\\.minecraft\\.[a-z0-9_]+") ? plainName(key.substring(key.lastIndexOf('.') + 1)) : key;
    }

    /** A vanilla name the host's own language data would give, made from the id's path: "iron_sword" is "Iron Sword". */
    private static String plainName(String path) {
        StringBuilder b = new StringBuilder();
        for (String w : path.split("_")) if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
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
