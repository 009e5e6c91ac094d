// Stand-in for Minecraft's net.minecraft.world.Difficulty (host enum; not the real source).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
