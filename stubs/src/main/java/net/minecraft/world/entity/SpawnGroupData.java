// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData (host class; not the real source).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
