package com.welneto.item;

import com.welneto.invasion.Director;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An apple that sets the pace of invasions when eaten: mode 1 (Respite) lengthens the cooldowns,
 * mode 2 (Challenge) shortens them and mode 0 (Balance) ends either effect. See
 * {@link Director#eatApple}.
 */
public class InvasionAppleItem extends Item {
    private final int mode;

    public InvasionAppleItem(Properties props, int mode) {
        super(props);
        this.mode = mode;
    }

    @Override // invoked when the bite finishes
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The effect is set on the server only; the apple is eaten like any food.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) Director.eatApple(player, mode);
        return super.m_5922_(stack, level, entity);
    }
}
