/*
 * Holds the approved invader weapons, read once at class load from a bundled weapon_pool.json, and
 * answers queries about them. Entries keep file order in an unmodifiable map keyed by item id; a
 * duplicate id or a missing resource fails class initialisation. Whether the pool is in use
 * depends only on whether the WeaponRoster class is present. The query methods derive family
 * lists, per-family lists filtered by what is registered, default weight lines and config lines.
 */
package com.welneto.compat;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** The approved Invader weapon pool, read from weapon_pool.json, with explicit somberness. */
public final class WeaponPool {
    public record Entry(String id, String family, boolean somber) {}

    private static final Map<String, Entry> ENTRIES = load();
    /**
     * Ids already logged as missing, so items logs each missing weapon once per run.
     */
    private static final Set<String> WARNED = new HashSet<>();
    private static final boolean ACTIVE = detect();

    private WeaponPool() {}

    private static boolean detect() {
        try {
            // Passing false checks only that the class can be found, without running its
            // initialiser.
            Class.forName("com.er.weapon.WeaponRoster", false, WeaponPool.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    private static Map<String, Entry> load() {
        LinkedHashMap<String, Entry> out = new LinkedHashMap<>();
        try (InputStream stream = WeaponPool.class.getResourceAsStream("/data/bks_invaders/weapon_pool.json")) {
            // A missing resource, or a row lacking id, family or somber, throws. Only IOException
            // is wrapped here, but the JVM reports the other exceptions as an initialiser error
            // too.
            if (stream == null) throw new IllegalStateException("Missing approved weapon pool");
            JsonArray rows = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("weapons");
            for (JsonElement row : rows) {
                JsonObject j = row.getAsJsonObject();
                Entry e = new Entry(j.get("id").getAsString(), j.get("family").getAsString(),
                        j.get("somber").getAsBoolean());
                if (out.put(e.id(), e) != null) throw new IllegalStateException("Duplicate weapon " + e.id());
            }
            return Collections.unmodifiableMap(out);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public static boolean active() { return ACTIVE; }
    public static Collection<Entry> entries() { return ENTRIES.values(); }
    /**
     * Looks up the string form of the item's registry key, so null means the item is not in the
     * pool.
     */
    public static Entry get(ItemStack stack) { return ENTRIES.get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()); }

    /**
     * distinct keeps the first-seen order, so families appear in file order.
     */
    public static List<String> classes() {
        return ENTRIES.values().stream().map(Entry::family).distinct().toList();
    }

    public static List<String> items(String family, Boolean somber) {
        ArrayList<String> out = new ArrayList<>();
        for (Entry e : ENTRIES.values()) {
            // somber null accepts both kinds. Entries that InvaderEntity.itemNamed cannot resolve
            // are left out and logged once.
            if (!e.family().equals(family) || somber != null && e.somber() != somber) continue;
            if (InvaderEntity.itemNamed(e.id()) != null) out.add(e.id());
            else if (WARNED.add(e.id())) BksInvaders.LOGGER.error("Approved Invader weapon is missing: {}", e.id());
        }
        return List.copyOf(out);
    }

    /**
     * Keeps the first configured line for each known family as written, and drops lines for
     * unknown or repeated families. Each family not mentioned gets a weight line of 10. With
     * families alpha and beta, the input [alpha 5, alpha 7, gamma 3] gives [alpha 5, beta 10].
     */
    public static List<String> weights(List<? extends String> configured) {
        ArrayList<String> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String line : configured) {
            // A blank line splits into one empty token, which matches no family.
            String[] p = line.trim().split("\\s+");
            if (p.length > 0 && classes().contains(p[0]) && seen.add(p[0])) out.add(line);
        }
        for (String family : classes()) if (seen.add(family)) out.add(family + " 10");
        return List.copyOf(out);
    }

    /**
     * Builds one line per family: the family name followed by its ids, separated by spaces.
     * Registration is not checked here, and families with no matching entries are skipped.
     */
    public static List<String> configLines(Boolean somber) {
        ArrayList<String> out = new ArrayList<>();
        for (String family : classes()) {
            List<String> ids = ENTRIES.values().stream().filter(e -> e.family().equals(family)
                    && (somber == null || e.somber() == somber)).map(Entry::id).toList();
            if (!ids.isEmpty()) out.add(family + " " + String.join(" ", ids));
        }
        return List.copyOf(out);
    }
}
