// Stand-in for Forge's net.minecraftforge.event.entity.player.EntityItemPickupEvent (host class; not the real source).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a player is about to pick up an item entity; cancelling leaves it on the ground. */
@Cancelable
public class EntityItemPickupEvent extends PlayerEvent {
    public EntityItemPickupEvent(Player player) { super(player); }
}
