// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (host class; not the real source).
package net.minecraft.world.item.crafting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

/** The recipes of the data on the classpath ({@code data/<ns>/recipes/<path>.json}), read on first ask. */
public class RecipeManager {
    public static final RecipeManager INSTANCE = new RecipeManager();

    private final Map<ResourceLocation, Optional<Recipe>> byId = new ConcurrentHashMap<>();

    /** byKey */
    public Optional<Recipe> m_44043_(ResourceLocation id) { return byId.computeIfAbsent(id, RecipeManager::load); }

    private static Optional<Recipe> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/recipes/" + id.m_135815_() + ".json";
        // Reads one file from the classpath when first asked, unlike the game, which loads every
        // recipe on data reload.
        try (InputStream in = RecipeManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(new Recipe(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
