// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers (host class; not the real source).
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;

/**
 * These only copy values; Minecraft's serializers also write and read network buffers.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<ItemStack> f_135033_ = EntityDataSerializer.of(ItemStack::m_41777_);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Integer> INT = f_135028_;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = f_135033_;
}
