// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager (host class; not the real source).
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements, read from {@code data/<ns>/advancements/<path>.json} on the classpath when first asked for. */
public class ServerAdvancementManager {
    private static final Logger LOG = LoggerFactory.getLogger("ServerAdvancementManager");
    private final Map<ResourceLocation, Optional<Advancement>> byId = new ConcurrentHashMap<>();

    /** getAdvancement: null when there is no such advancement. */
    @Nullable public Advancement m_136041_(ResourceLocation id) { return byId.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null); }

    private static Optional<Advancement> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(new Advancement(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            LOG.error("Couldn't load advancement {}: {}", id, e.toString());
            return Optional.empty();
        }
    }
}
