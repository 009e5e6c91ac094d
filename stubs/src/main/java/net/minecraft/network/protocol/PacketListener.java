// Stand-in for Minecraft's net.minecraft.network.protocol.PacketListener (host interface; not the real source).
package net.minecraft.network.protocol;

public interface PacketListener {}
