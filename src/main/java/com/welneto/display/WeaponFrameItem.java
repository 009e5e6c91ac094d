package com.welneto.display;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Wide frame item: used exactly like a vanilla item frame.
 */
public final class WeaponFrameItem extends Item {
    /**
     * Properties come from registration.
     */
    public WeaponFrameItem(Properties properties) {
        super(properties);
    }

    /**
     * Placement and use are entirely those of the delegated item; this class adds no checks of its
     * own.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Delegate wholesale to vanilla's item frame use.
        return Items.f_42617_.m_6225_(context);
    }
}
