/*
 * Runs once on server start when the armourtest property is set, checks the armour look pools, and
 * then stops the server. It builds a set-to-class map from the default looks. It then checks each
 * set's class against a weight read by reflection and confirms that all four pieces exist. Next it
 * rolls looks for each weight class under six stored pool lists, requiring complete matching sets
 * of the right class. The live ARMOUR_LOOKS setting changes during the rolls and is restored in
 * the finally block, which also halts the server whether the checks passed or threw.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Checks the Armor 3.0 tiers against the real item registry. Run with
 * `-Dbksinvaders.armourtest=true`. */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class ArmourPoolTest {

    /**
     * Each failed condition aborts the whole run; the finally block below still restores the
     * config and stops the server.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("ARMOUR POOL FAILED: " + message);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("bksinvaders.armourtest")) return;

        // The copy is taken before the loop below overwrites the setting with each stored list.
        var original = List.copyOf(InvaderConfig.ARMOUR_LOOKS.get());
        try {
            Map<String, String> classes = new HashMap<>();
            for (String line : InvaderConfig.DEFAULT_ARMOUR_LOOKS) {
                String[] parts = line.split("\\s+");
                // Each default line is a class name followed by set ids, so "light a b" maps a and
                // b to light; a set listed twice keeps its last class.
                for (int i = 1; i < parts.length; i++) classes.put(parts[i], parts[0]);
            }
            require(classes.size() == 92, "92 selected sets");
            require("light".equals(classes.get("bks_armor:snow_witch")), "Ranni is Light");

            try {
                Method weight = Class.forName("com.bkarmor.Catalogue").getMethod("weight", String.class);
                for (var entry : classes.entrySet()) {
                    // Strips the "bks_armor:" prefix and calls the static weight method with a
                    // null target; the number it returns must equal the ordinal of the matching
                    // Armour constant.
                    int armor3Weight = (Integer) weight.invoke(null, entry.getKey().substring("bks_armor:".length()));
                    require(Arms.Armour.byName(entry.getValue()).ordinal() == armor3Weight,
                            "Armor 3.0 category: " + entry.getKey());
                    for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
                        require(InvaderEntity.itemNamed(entry.getKey() + "_" + piece) != null,
                                "registered piece: " + entry.getKey() + "_" + piece);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Armor catalogue check failed", e);
            }

            int rolls = 0;
            for (List<String> config : List.of(InvaderConfig.DEFAULT_ARMOUR_LOOKS, InvaderConfig.LEGACY_ARMOUR_LOOKS,
                    InvaderConfig.PREVIOUS_BK_ARMOUR_LOOKS, InvaderConfig.PREVIOUS_REVIEW_ARMOUR_LOOKS,
                    InvaderConfig.PREVIOUS_TREE_SENTINEL_ARMOUR_LOOKS,
                    InvaderConfig.PREVIOUS_ARMOR_2_ARMOUR_LOOKS)) {
                InvaderConfig.ARMOUR_LOOKS.set(config);
                for (Arms.Armour weight : Arms.Armour.values()) {
                    for (int i = 0; i < 100; i++) {
                        // Seeds are i × 17 plus the class ordinal, so roll 2 of ordinal 1 uses 35
                        // and every run repeats the same looks; each pool list gets 100 rolls per
                        // class.
                        ItemStack[] pieces = Arms.armourLook(RandomSource.m_216335_(i * 17L + weight.ordinal()), weight);
                        String set = null;
                        String[] suffix = {"helmet", "chestplate", "leggings", "boots"};
                        for (int j = 0; j < 4; j++) {
                            require(!pieces[j].m_41619_(), "all four slots filled");
                            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(pieces[j].m_41720_());
                            require(id.m_135827_().equals("bks_armor"), "new armour namespace");
                            // Cuts "_" and the slot suffix off the full id, so
                            // "bks_armor:abc_boots" becomes "bks_armor:abc", the same form as the
                            // map keys; all four slots must name one set.
                            String current = id.toString().substring(0, id.toString().length() - suffix[j].length() - 1);
                            if (set == null) {
                                set = current;
                            } else {
                                require(set.equals(current), "matching complete set");
                            }
                        }
                        // The class the map gives for the rolled set must be the class that was
                        // asked for, under every one of the six lists.
                        require(weight.id().equals(classes.get(set)), "saved weight class");
                        rolls++;
                    }
                }
            }

            // With a one-entry custom pool, the light roll must yield that vanilla item in slot 0
            // rather than a set from the default map.
            InvaderConfig.ARMOUR_LOOKS.set(List.of("light minecraft:leather"));
            require(Arms.armourLook(RandomSource.m_216335_(0L), Arms.Armour.LIGHT)[0].m_150930_(Items.f_42407_),
                    "custom pools preserved");
            BksInvaders.LOGGER.info(
                    "ARMOUR POOL PASS: {} complete-set rolls, 92 classes, legacy-stock migration, Ranni Light and custom pool preservation",
                    rolls);
        } finally {
            InvaderConfig.ARMOUR_LOOKS.set(original);
            event.getServer().m_7570_(false);
        }
    }
}
