// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent (host class; not the real source).
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Client mod-bus events where mods give tint functions to their items (or blocks). */
public class RegisterColorHandlersEvent extends Event {
    /** Item tints: the host keeps them in its map, by item. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors;

        public Item(Map<net.minecraft.world.item.Item, ItemColor> colors) { this.colors = colors; }

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) colors.put(item.asItem(), color);
        }
    }
}
