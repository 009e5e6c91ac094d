/*
 * Loads complete_armour_set.json from the test classpath, parses it with the modifier's codec, and
 * runs the modifier against filler loot. roll fills a list with a given number of one stack,
 * applies the modifier under a context named after a loot table, and returns only the ids added
 * after the filler. The tests vary the table, the filler count, the chance and the set.
 */
package com.welneto.loot;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;

import org.junit.jupiter.api.Test;

/** The complete_armour_set modifier read from its data file, and its rules: whole sets only, chests only, room for four. */
class CompleteArmourSetModifierTest {
    /**
     * Suffixes added to a set id, in the order the added pieces are expected.
     */
    private static final String[] PIECES = {"helmet", "chestplate", "leggings", "boots"};

    private static JsonObject file() throws Exception {
        // getResourceAsStream returns null when the file is missing from the classpath, and
        // building the reader then fails.
        try (var in = CompleteArmourSetModifierTest.class.getClassLoader().getResourceAsStream("data/bks_invaders/loot_modifiers/complete_armour_set.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static CompleteArmourSetModifier read(JsonObject json) {
        // orElseThrow turns a parse error into a test failure rather than a null modifier.
        return CompleteArmourSetModifier.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow();
    }

    private static List<String> roll(CompleteArmourSetModifier modifier, String table, int stacks) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        for (int i = 0; i < stacks; i++) loot.add(new ItemStack(Items.f_42407_));
        // Seed 7 keeps random draws the same on every run; the table id given here is what
        // separates chest tables from others in the results below.
        LootContext context = new LootContext(new LootParams(null), RandomSource.m_216335_(7), new ResourceLocation(table));
        // skip(stacks) drops the filler, leaving only the appended items as registry ids.
        return modifier.apply(loot, context).stream().skip(stacks).map(s -> BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString()).toList();
    }

    @Test
    void codecReadsTheDataFile() throws Exception {
        assertSame(CompleteArmourSetModifier.CODEC, read(file()).codec());
        JsonObject bad = file();
        bad.addProperty("chance", 1.5);
        assertTrue(CompleteArmourSetModifier.CODEC.parse(JsonOps.INSTANCE, bad).error().orElseThrow().message().contains("[0.0:1.0]"));
        bad.remove("chance");
        assertTrue(CompleteArmourSetModifier.CODEC.parse(JsonOps.INSTANCE, bad).error().isPresent(), "chance is required");
    }

    @Test
    void addsOnlyWholeSetsToChestsWithRoom() throws Exception {
        // Registers all four steel pieces under bks_test, so the set bks_test:steel resolves to
        // real items.
        for (String piece : PIECES) BuiltInRegistries.f_257033_.register(new ResourceLocation("bks_test", "steel_" + piece), new Item(new Item.Properties()));
        JsonObject json = file();
        json.addProperty("chance", 1.0);
        JsonArray sets = new JsonArray();
        sets.add("bks_test:steel");
        json.add("sets", sets);
        CompleteArmourSetModifier steel = read(json);
        assertEquals(List.of("bks_test:steel_helmet", "bks_test:steel_chestplate", "bks_test:steel_leggings", "bks_test:steel_boots"),
                roll(steel, "minecraft:chests/village", 0));
        // 24 filler stacks plus 4 pieces would need 28 slots, one more than a chest's 27; with 23
        // filler stacks the four fit exactly.
        assertEquals(List.of(), roll(steel, "minecraft:chests/village", 24), "24 + 4 > 27 slots");
        assertEquals(4, roll(steel, "minecraft:chests/village", 23).size());
        assertEquals(List.of(), roll(steel, "minecraft:entities/zombie", 0), "not a chest");
        assertEquals(List.of(), roll(steel, "bks_invaders:chests/camp_supplies", 0), "own tables: no set outside the armouries");
        json.addProperty("chance", 0.0);
        assertEquals(List.of(), roll(read(json), "minecraft:chests/village", 0), "chance 0");
        json.addProperty("chance", 1.0);
        sets.set(0, new com.google.gson.JsonPrimitive("minecraft:leather"));
        assertEquals(List.of(), roll(read(json), "minecraft:chests/village", 0), "only the leather helmet exists: no lone piece");
    }
}
