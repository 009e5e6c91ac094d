// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** A processor kind the mod recognises by class; it changes nothing on this host. */
public class BlockIgnoreProcessor extends StructureProcessor {
}
