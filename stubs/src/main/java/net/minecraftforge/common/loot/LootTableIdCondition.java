// Stand-in for Forge's net.minecraftforge.common.loot.LootTableIdCondition (host class; not the real source).
package net.minecraftforge.common.loot;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** The condition "forge:loot_table_id": passes when the table being rolled has the given id. */
public class LootTableIdCondition implements LootItemCondition {
    private final ResourceLocation id;

    public LootTableIdCondition(ResourceLocation id) { this.id = id; }

    @Override
    public boolean test(LootContext context) { return id.equals(context.getQueriedLootTableId()); }

    /** Reads this condition, or any of the game's conditions, from its JSON. */
    static LootItemCondition read(JsonObject json) {
        String kind = json.has("condition") ? json.get("condition").getAsString() : "";
        return kind.equals("forge:loot_table_id")
                ? new LootTableIdCondition(new ResourceLocation(json.get("loot_table_id").getAsString()))
                : LootItemCondition.read(json);
    }
}
