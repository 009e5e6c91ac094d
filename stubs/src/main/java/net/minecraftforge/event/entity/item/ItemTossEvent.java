// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemTossEvent (host class; not the real source).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a player throws an item out; cancelling removes the thrown item entity. */
@Cancelable
public class ItemTossEvent extends EntityEvent {
    private final ItemEntity item;
    private final Player player;

    public ItemTossEvent(ItemEntity item, Player player) {
        super(item);
        this.item = item;
        this.player = player;
    }

    @Override
    public ItemEntity getEntity() { return item; }

    public Player getPlayer() { return player; }
}
