// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (host interface; not the real source).
package net.minecraft.network.protocol;

/** A message for a listener of type T (packets here are plain data holders handed over in process). */
public interface Packet<T extends PacketListener> {}
