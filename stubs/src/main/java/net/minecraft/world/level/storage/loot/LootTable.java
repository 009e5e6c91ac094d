// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable (host class; not the real source).
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A loot table read from {@code data/<ns>/loot_tables/<path>.json} on the classpath: pools with
 * rolls, conditions and weighted entries (item with set_count, empty, another loot_table).
 */
public class LootTable {
    private static final Logger LOG = LoggerFactory.getLogger("LootTable");
    private static final Map<ResourceLocation, LootTable> LOADED = new ConcurrentHashMap<>();
    public static final LootTable EMPTY = new LootTable(null, List.of());

    @Nullable private final ResourceLocation id;
    private final List<Pool> pools;

    private LootTable(@Nullable ResourceLocation id, List<Pool> pools) { this.id = id; this.pools = pools; }

    /** The table with this id, EMPTY when there is no such file. */
    public static LootTable byId(ResourceLocation id) {
        // Each id is read from the classpath once and kept for good, while Minecraft reads tables
        // from data packs and replaces them on reload.
        return LOADED.computeIfAbsent(id, LootTable::load);
    }

    private static LootTable load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json";
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return EMPTY;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) pools.add(new Pool(p.getAsJsonObject()));
            return new LootTable(id, pools);
        } catch (Exception e) {
            LOG.error("Couldn't load loot table {}: {}", id, e.toString());
            return EMPTY;
        }
    }

    /** Forge: this table's id (null for EMPTY). */
    @Nullable public ResourceLocation getLootTableId() { return id; }

    /** Rolls every pool, then lets Forge's global loot modifiers change the result. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        LootContext ctx = new LootContext(params, random, id);
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(ctx, out);
        return id == null ? out : net.minecraftforge.common.loot.LootModifierManager.apply(id, out, ctx);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, params.level().m_213780_()); }

    private void roll(LootContext ctx, List<ItemStack> out) { for (Pool p : pools) p.roll(ctx, out); }

    /** Fills a container: the rolled stacks are spread over its empty slots in random order. */
    public void fill(Container box, LootParams params, long seed) {
        RandomSource random = seed == 0L ? params.level().m_213780_() : RandomSource.m_216335_(seed);
        ObjectArrayList<ItemStack> items = getRandomItems(params, random);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < box.m_6643_(); i++) if (box.m_8020_(i).m_41619_()) free.add(i);
        shuffle(free, random);
        shuffleAndSplitItems(items, free.size(), random);
        for (ItemStack s : items) {
            if (free.isEmpty()) { LOG.warn("Tried to over-fill a container"); return; }
            box.m_6836_(free.remove(free.size() - 1), s.m_41619_() ? ItemStack.f_41583_ : s);
        }
        box.m_6596_();
    }

    /** Splits big stacks into smaller ones while there are more free slots than stacks, then shuffles. */
    private void shuffleAndSplitItems(ObjectArrayList<ItemStack> items, int slots, RandomSource random) {
        items.removeIf(ItemStack::m_41619_);
        List<ItemStack> splittable = new ArrayList<>();
        for (ItemStack s : items) if (s.m_41613_() > 1) splittable.add(s);
        while (slots - items.size() - splittable.size() > 0 && !splittable.isEmpty()) {
            ItemStack s = splittable.remove(random.m_188503_(splittable.size()));
            ItemStack part = s.split(1 + random.m_188503_(s.m_41613_() / 2));
            for (ItemStack x : new ItemStack[] {s, part}) {
                if (x.m_41613_() > 1 && random.m_188499_()) splittable.add(x); else items.add(x);
            }
        }
        items.addAll(splittable);
        shuffle(items, random);
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            T t = list.get(i); list.set(i, list.get(j)); list.set(j, t);
        }
    }

    /** A number or a uniform {min,max} range. */
    static int number(JsonElement e, RandomSource random) {
        if (e == null) return 1;
        if (e.isJsonPrimitive()) return (int) Math.floor(e.getAsFloat());
        JsonObject o = e.getAsJsonObject();
        if (o.has("n")) return binomial(o, random);
        float min = o.has("min") ? o.get("min").getAsFloat() : 0, max = o.has("max") ? o.get("max").getAsFloat() : min;
        // This rounds a float drawn between min and max, so each end comes up about half as often
        // as an inner value, where Minecraft's uniform provider picks whole numbers evenly.
        return Math.round(min + random.m_188501_() * (max - min));
    }

    private static int binomial(JsonObject o, RandomSource random) {
        int n = o.get("n").getAsInt(), k = 0;
        float p = o.get("p").getAsFloat();
        for (int i = 0; i < n; i++) if (random.m_188501_() < p) k++;
        return k;
    }

    static List<LootItemCondition> conditions(JsonObject json) {
        List<LootItemCondition> out = new ArrayList<>();
        if (json.has("conditions")) for (JsonElement c : json.getAsJsonArray("conditions")) out.add(LootItemCondition.read(c.getAsJsonObject()));
        return out;
    }

    static boolean pass(List<LootItemCondition> conditions, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
        return true;
    }

    /** One pool: roll its entries by weight, rolls times. */
    private static final class Pool {
        final JsonElement rolls;
        final List<LootItemCondition> conditions;
        final List<Entry> entries = new ArrayList<>();

        Pool(JsonObject json) {
            rolls = json.get("rolls");
            conditions = conditions(json);
            if (json.has("entries")) for (JsonElement e : json.getAsJsonArray("entries")) entries.add(new Entry(e.getAsJsonObject()));
        }

        void roll(LootContext ctx, List<ItemStack> out) {
            if (!pass(conditions, ctx)) return;
            // Only rolls is read here; a pool's bonus_rolls and its functions are ignored, which
            // Minecraft applies.
            int n = number(rolls, ctx.m_230907_());
            for (int i = 0; i < n; i++) {
                List<Entry> open = new ArrayList<>();
                int total = 0;
                // Only weight counts here; an entry's quality, which Minecraft scales by luck, is
                // ignored.
                for (Entry e : entries) if (pass(e.conditions, ctx)) { open.add(e); total += e.weight; }
                if (total <= 0) continue;
                int pick = ctx.m_230907_().m_188503_(total);
                for (Entry e : open) {
                    pick -= e.weight;
                    if (pick < 0) { e.make(ctx, out); break; }
                }
            }
        }
    }

    /** One entry: an item (with set_count), nothing, or another table. */
    private static final class Entry {
        final String type, name;
        final int weight;
        final List<LootItemCondition> conditions;
        final List<JsonObject> functions = new ArrayList<>();

        Entry(JsonObject json) {
            type = json.has("type") ? json.get("type").getAsString().replace("minecraft:", "") : "item";
            name = json.has("name") ? json.get("name").getAsString() : "";
            weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
            conditions = conditions(json);
            if (json.has("functions")) for (JsonElement f : json.getAsJsonArray("functions")) functions.add(f.getAsJsonObject());
        }

        void make(LootContext ctx, List<ItemStack> out) {
            switch (type) {
                case "item" -> {
                    Item air = Items.f_41852_; // the vanilla items are registered before the look-up
                    Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(name));
                    if (item == null || item == air) { LOG.warn("Unknown loot item {}", name); return; }
                    ItemStack stack = new ItemStack(item);
                    for (JsonObject f : functions) {
                        String fn = f.get("function").getAsString().replace("minecraft:", "");
                        if (!pass(conditions(f), ctx)) continue;
                        // Only set_count is applied; every other function leaves the stack
                        // unchanged here, unlike Minecraft.
                        if (fn.equals("set_count")) stack.m_41764_(number(f.get("count"), ctx.m_230907_()));
                    }
                    for (int left = stack.m_41613_(); left > 0; ) {
                        int n = Math.min(left, stack.m_41741_());
                        ItemStack part = stack.m_41777_();
                        part.m_41764_(n);
                        out.add(part);
                        left -= n;
                    }
                }
                case "loot_table" -> byId(new ResourceLocation(name)).roll(ctx, out);
                // Entry types other than item and loot_table add nothing here, where Minecraft
                // also handles tag, alternatives, group, sequence and dynamic entries.
                default -> { }
            }
        }
    }
}
