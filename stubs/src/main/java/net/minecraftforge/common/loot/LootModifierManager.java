// Stand-in for Forge's net.minecraftforge.common.loot.LootModifierManager (host class; not the real source).
package net.minecraftforge.common.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded global loot modifiers: the entries of {@code data/forge/loot_modifiers/global_loot_modifiers.json},
 * each read from {@code data/<ns>/loot_modifiers/<path>.json} with the codec registered under its "type".
 */
public class LootModifierManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("LootModifierManager");
    private static List<IGlobalLootModifier> modifiers;

    /** Host hook, called by a loot table after rolling: every modifier changes the loot in turn. */
    public static ObjectArrayList<ItemStack> apply(ResourceLocation table, ObjectArrayList<ItemStack> loot, LootContext context) {
        // The table argument goes unused here, whereas Forge sets it as the context's queried
        // table id before the modifiers run.
        for (IGlobalLootModifier m : modifiers()) loot = m.apply(loot, context);
        return loot;
    }

    /**
     * This stub reads the modifiers once, from the classpath, and keeps them for the rest of the
     * run, whereas Forge loads them from data packs on each reload and honours the list's
     * "replace" flag.
     */
    private static synchronized List<IGlobalLootModifier> modifiers() {
        if (modifiers != null) return modifiers;
        modifiers = new ArrayList<>();
        List<String> loaded = new ArrayList<>();
        JsonObject list = json("forge", "global_loot_modifiers");
        if (list == null || !list.has("entries")) return modifiers;
        for (JsonElement entry : list.getAsJsonArray("entries")) {
            ResourceLocation id = new ResourceLocation(entry.getAsString());
            JsonObject json = json(id.m_135827_(), id.m_135815_());
            if (json == null || !json.has("type")) {
                LOGGER.warn("Global loot modifier {} has no file or no type", id);
                continue;
            }
            Codec<? extends IGlobalLootModifier> codec = ForgeRegistries.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                    .m_6612_(new ResourceLocation(json.get("type").getAsString())).orElse(null);
            if (codec == null) {
                LOGGER.warn("Global loot modifier {}: unknown type {}", id, json.get("type"));
                continue;
            }
            codec.parse(JsonOps.INSTANCE, json).resultOrPartial(e -> LOGGER.warn("Global loot modifier {}: {}", id, e))
                    .ifPresent(m -> { modifiers.add(m); loaded.add(id + "=" + m.getClass().getSimpleName()); });
        }
        LOGGER.info("Global loot modifiers: {}", loaded);
        return modifiers;
    }

    private static JsonObject json(String namespace, String path) {
        String file = "data/" + namespace + "/loot_modifiers/" + path + ".json";
        try (InputStream in = LootModifierManager.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.warn("Could not read {}: {}", file, e.toString());
            return null;
        }
    }
}
