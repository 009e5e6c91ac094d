// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition (host interface; not the real source).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** A test a loot pool, entry or modifier must pass. */
public interface LootItemCondition extends Predicate<LootContext> {

    /**
     * Reads a condition from its JSON: random_chance (chance), block_state_property (the broken
     * block is the named one and its state has the listed property values), inverted; any other kind passes.
     */
    static LootItemCondition read(JsonObject json) {
        String kind = json.has("condition") ? json.get("condition").getAsString().replace("minecraft:", "") : "";
        return switch (kind) {
            case "random_chance" -> {
                float chance = json.get("chance").getAsFloat();
                yield ctx -> ctx.m_230907_().m_188501_() < chance;
            }
            case "block_state_property" -> {
                JsonObject wanted = json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
                ResourceLocation block = json.has("block") ? new ResourceLocation(json.get("block").getAsString()) : null;
                yield ctx -> {
                    BlockState state = ctx.m_78953_(LootContextParams.BLOCK_STATE);
                    if (state == null || block != null && !block.equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()))) return false;
                    for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                        String name = e.getKey().m_61708_();
                        if (wanted.has(name) && !wanted.get(name).getAsString().equals(valueName(e.getKey(), e.getValue()))) return false;
                    }
                    return true;
                };
            }
            case "inverted" -> read(json.getAsJsonObject("term")).negate()::test;
            default -> ctx -> true;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) { return property.m_6940_(value); }
}
