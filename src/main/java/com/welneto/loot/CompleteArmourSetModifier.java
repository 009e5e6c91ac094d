package com.welneto.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * A chance that a chest's loot gains a COMPLETE armour set of one listed
 * family - all four pieces, helmet to boots, never a lone piece.
 *
 * A set counts only if every one of its pieces ({@code <set>_helmet}
 * and so on) is found in the item registry; sets that do not resolve
 * are skipped.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders", bus = Mod.EventBusSubscriber.Bus.MOD)

public final class CompleteArmourSetModifier extends LootModifier {
    /**
     * "chance" must lie between 0 and 1 or decoding fails. Each "sets" entry is a prefix: ns:steel
     * resolves ns:steel_helmet through ns:steel_boots.
     */
    public static final Codec<CompleteArmourSetModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(Codec.floatRange(0.0F, 1.0F).fieldOf("chance").forGetter(m -> m.chance))
            .and(ResourceLocation.f_135803_.listOf().fieldOf("sets").forGetter(m -> m.sets))
            .apply(inst, CompleteArmourSetModifier::new));
    /**
     * This order sets the suffixes and the order the pieces are added. Its size, four, drives both
     * the space check and the completeness check.
     */
    private static final List<String> SLOTS = List.of("helmet", "chestplate", "leggings", "boots");

    private final float chance;
    private final List<ResourceLocation> sets;

    public CompleteArmourSetModifier(LootItemCondition[] conditions, float chance, List<ResourceLocation> sets) {
        super(conditions);
        this.chance = chance;
        // The copy fixes the decoded list, and List.copyOf rejects a null entry.
        this.sets = List.copyOf(sets);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                new ResourceLocation("bks_invaders", "complete_armour_set"), () -> CODEC);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        var table = context.getQueriedLootTableId();
        // Chests only.
        if (!table.m_135815_().startsWith("chests/")) return loot;
        // Size the container placed at the origin; 27 slots when there is none.
        int size = 27;
        var origin = context.m_78953_(LootContextParams.f_81460_);
        if (origin != null) {
            var chestPos = BlockPos.m_274446_(origin);
            if (context.m_78952_().m_46805_(chestPos)
                    && context.m_78952_().m_7702_(chestPos) instanceof Container c) {
                size = c.m_6643_();
            }
        }
        // Count the slots the rolled loot already takes (a stack over its
        // limit takes several); the whole set must fit in what is left.
        int free = 0;
        // This is ceiling division: 70 items with a limit of 64 take (70 + 63) / 64 = 2 slots.
        for (var s : loot) if (!s.m_41619_()) free += (s.m_41613_() + s.m_41741_() - 1) / s.m_41741_();
        // With 27 slots and 24 taken, 24 + 4 = 28 > 27, so no set is added.
        if (free + SLOTS.size() > size) return loot;
        float chance = this.chance;
        // This mod's own tables use a fixed chance by tier.
        if (table.m_135827_().equals("bks_invaders")) {
            var path = table.m_135815_();
            // "royal_armoury" is tested before "armoury" because it contains it. Any other path
            // here gets 0, so no set is ever added and the configured chance is ignored.
            chance = path.contains("royal_armoury") ? 0.35f
                    : path.contains("armoury") ? 0.15f
                    : path.contains("royal_treasury") ? 0.10f : 0f;
        }
        // Only sets whose four pieces are all registered.
        record Set(List<Item> pieces) {}
        var found = new ArrayList<Set>();
        for (var set : sets) {
            var pieces = new ArrayList<Item>();
            for (var slot : SLOTS) {
                var item = BuiltInRegistries.f_257033_.m_6612_(
                        new ResourceLocation(set.m_135827_(), set.m_135815_() + "_" + slot)).orElse(Items.f_41852_);
                if (item != Items.f_41852_) pieces.add(item);
            }
            // Partial sets are dropped. A set listed twice appears twice in found.
            if (pieces.size() == SLOTS.size()) found.add(new Set(pieces));
        }
        // found is tested first, so no roll is drawn when nothing resolved. A roll at or above
        // chance leaves the loot as rolled.
        if (found.isEmpty() || context.m_230907_().m_188501_() >= chance) return loot;
        for (var piece : found.get(context.m_230907_().m_188503_(found.size())).pieces()) {
            loot.add(new ItemStack(piece));
        }
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
