// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** A processor kind the mod recognises by class; it changes nothing on this host. */
public class JigsawReplacementProcessor extends StructureProcessor {
}
