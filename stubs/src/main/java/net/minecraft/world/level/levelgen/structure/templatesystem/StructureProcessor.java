// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Changes a template's blocks as they are placed; this host runs no processors. */
public abstract class StructureProcessor {
}
