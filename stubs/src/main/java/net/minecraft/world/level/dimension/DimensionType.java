// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (host class; not the real source).
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Dimension settings; only where a dimension's files live is kept. */
public class DimensionType {
    /** getStorageFolder: the world folder for the overworld, dimensions/<ns>/<path> for the others. */
    public static Path m_196975_(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.f_46428_) return worldFolder;
        return worldFolder.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }
}
