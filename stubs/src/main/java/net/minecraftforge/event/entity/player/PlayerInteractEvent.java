// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent (host class; not the real source).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a player uses a hand on something; cancelling stops the interaction. */
public class PlayerInteractEvent extends PlayerEvent {
    protected PlayerInteractEvent(Player player) { super(player); }

    /** Right click on a block. */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player) { super(player); }
    }

    /** Right click on an entity. */
    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        public EntityInteract(Player player) { super(player); }
    }

    /** Right click at a point on an entity; posted before {@link EntityInteract}. */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        public EntityInteractSpecific(Player player) { super(player); }
    }
}
