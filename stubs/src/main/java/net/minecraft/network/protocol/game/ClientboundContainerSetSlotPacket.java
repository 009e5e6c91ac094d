// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (host class; not the real source).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** One slot's new stack (container -2: the player's inventory). The stack is copied. */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetSlotPacket {
        item = item.m_41777_();
    }
}
