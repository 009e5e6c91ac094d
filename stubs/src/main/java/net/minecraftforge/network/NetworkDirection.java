// Stand-in for Forge's net.minecraftforge.network.NetworkDirection (host class; not the real source).
package net.minecraftforge.network;

/** Which way a message travels. */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
