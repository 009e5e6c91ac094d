// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (host enum; not the real source).
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE }
