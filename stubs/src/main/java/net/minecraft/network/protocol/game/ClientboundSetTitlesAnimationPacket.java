// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (host class; not the real source).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Title fade-in, stay and fade-out, in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {}
