// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket (host class; not the real source).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The selected hotbar slot. */
public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {}
