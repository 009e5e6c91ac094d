// Stand-in for Forge's net.minecraftforge.common.loot.IGlobalLootModifier (host interface; not the real source).
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Changes the loot of every table it applies to, after the table has rolled. */
public interface IGlobalLootModifier {
    /** The "conditions" list of a modifier's JSON (decode only): forge:loot_table_id and the game's conditions. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(new Codec.Decoder<>() {
        @Override
        public <T> DataResult<LootItemCondition[]> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonElement json) || !json.isJsonArray())
                return DataResult.error(() -> "Loot conditions must be a JSON array: " + input);
            java.util.List<LootItemCondition> out = new java.util.ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) {
                if (!e.isJsonObject()) return DataResult.error(() -> "Not a loot condition: " + e);
                out.add(LootTableIdCondition.read(e.getAsJsonObject()));
            }
            return DataResult.success(out.toArray(new LootItemCondition[0]));
        }
    }, new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition[] value) {
            return DataResult.error(() -> "Loot conditions are not written back");
        }
    });

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
