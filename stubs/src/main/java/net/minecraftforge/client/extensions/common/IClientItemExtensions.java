// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions (host interface; not the real source).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks an item hands over through Item.initializeClient. */
public interface IClientItemExtensions {
    /** The model to draw worn armour with; the default is the vanilla one passed in. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return original;
    }
}
