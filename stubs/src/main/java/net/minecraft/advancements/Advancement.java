// Stand-in for Minecraft's net.minecraft.advancements.Advancement (host class; not the real source).
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An advancement read from its data file: named criteria and the requirements over them (each
 * requirement is a list of criteria, one of which must be done; all requirements make it done).
 */
public class Advancement {
    private final List<String> criteria = new ArrayList<>();
    private final List<List<String>> requirements = new ArrayList<>();
    private final Component title;
    private final boolean announce;

    public Advancement(ResourceLocation id, JsonObject json) {
        if (json.has("criteria")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) criteria.add(e.getKey());
        if (json.has("requirements")) {
            for (JsonElement r : json.getAsJsonArray("requirements")) {
                List<String> any = new ArrayList<>();
                for (JsonElement c : r.getAsJsonArray()) any.add(c.getAsString());
                requirements.add(any);
            }
        } else {
            for (String c : criteria) requirements.add(List.of(c));
        }
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
        this.title = display == null || !display.has("title") ? Component.m_237113_(id.toString()) : text(display.get("title"));
        this.announce = display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean());
    }

    /**
     * Only a plain string, "translate" or "text" is read, and other parts such as "with", "extra"
     * or styling are dropped, unlike the game's full text-component parser.
     */
    private static Component text(JsonElement e) {
        if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        return o.has("translate") ? Component.m_237115_(o.get("translate").getAsString())
                : Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
    }

    public List<String> criteria() { return criteria; }
    public List<List<String>> requirements() { return requirements; }
    public Component title() { return title; }
    public boolean announce() { return announce; }
}
