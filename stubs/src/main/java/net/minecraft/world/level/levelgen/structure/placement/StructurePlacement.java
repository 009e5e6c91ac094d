// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.placement;

/** Where the structures of a set may start. */
public abstract class StructurePlacement {
}
