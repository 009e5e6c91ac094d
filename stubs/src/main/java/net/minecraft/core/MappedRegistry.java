// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (host class; not the real source).
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tagIds = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> bound = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    @Override public synchronized T register(ResourceLocation id, T value) {
        // This accepts the same value again under its id and lets one value take a second id,
        // where the game's MappedRegistry throws on any duplicate key or value.
        if (byId.containsKey(id) && byId.get(id) != value) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        byId.put(id, value);
        byValue.put(value, id);
        holders.put(id, new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value));
        return value;
    }

    @Override public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }
    @Override public T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }
    @Override public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }
    @Override public Optional<Holder.Reference<T>> holder(ResourceLocation id) { return Optional.ofNullable(holders.get(id)); }
    @Override public HolderGetter<T> m_255303_() { return k -> holder(k.m_135782_()); }

    @Override public synchronized void bindTag(TagKey<T> tag, Iterable<? extends T> values) {
        Set<T> set = bound.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
        values.forEach(set::add);
    }

    @Override public boolean isIn(TagKey<T> tag, T value) {
        ResourceLocation id = byValue.get(value);
        Set<T> b = bound.get(tag);
        // Membership comes from bound entries or from classpath tag JSON read on first query and
        // then cached, not from tags loaded by a data reload as in the game.
        return b != null && b.contains(value) || id != null && idsOf(tag.location(), new HashSet<>()).contains(id);
    }

    /** The ids a tag file lists, following "#tag" references; files are read once from the classpath. */
    private synchronized Set<ResourceLocation> idsOf(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> ids = tagIds.get(tag);
        if (ids != null || !seen.add(tag)) return ids != null ? ids : Set.of();
        ids = new HashSet<>();
        String path = "data/" + tag.m_135827_() + "/tags/" + folder() + "/" + tag.m_135815_() + ".json";
        try (InputStream in = MappedRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("values")) {
                    String s = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (s.startsWith("#")) ids.addAll(idsOf(new ResourceLocation(s.substring(1)), seen));
                    else ids.add(new ResourceLocation(s));
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(MappedRegistry.class).warn("Could not read tag {}: {}", path, e.toString());
        }
        tagIds.put(tag, ids);
        return ids;
    }

    /** Tag folder of this registry: data/<ns>/tags/<folder>/ (blocks, items, entity_types, worldgen/structure...). */
    private String folder() {
        String p = key.m_135782_().m_135815_();
        return switch (p) {
            case "block", "item", "entity_type", "fluid", "game_event" -> p + "s";
            default -> p;
        };
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
