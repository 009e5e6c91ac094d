// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition (host interface; not the real source).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot pool, entry or modifier must pass. */
public interface LootItemCondition extends Predicate<LootContext> {

    /**
     * Reads a condition from its JSON: random_chance (chance), survives_explosion and inverted;
     * any other kind passes.
     */
    static LootItemCondition read(JsonObject json) {
        String kind = json.has("condition") ? json.get("condition").getAsString().replace("minecraft:", "") : "";
        return switch (kind) {
            case "random_chance" -> {
                float chance = json.get("chance").getAsFloat();
                yield ctx -> ctx.m_230907_().m_188501_() < chance;
            }
            case "inverted" -> read(json.getAsJsonObject("term")).negate()::test;
            default -> ctx -> true;
        };
    }
}
