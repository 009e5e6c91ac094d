// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType (host interface; not the real source).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A registered kind of structure: only its codec. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    Codec<S> m_214063_();
}
