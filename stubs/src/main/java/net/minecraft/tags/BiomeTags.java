// Stand-in for Minecraft's net.minecraft.tags.BiomeTags (host class; not the real source).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Only three biome tags exist here, while Minecraft defines many more.
 */
public final class BiomeTags {
    private BiomeTags() {}
    private static TagKey<Biome> tag(String id) { return TagKey.m_203882_(Registries.BIOME, new ResourceLocation(id)); }

    public static final TagKey<Biome> f_207607_ = tag("is_badlands");
    public static final TagKey<Biome> f_207609_ = tag("is_forest");
    public static final TagKey<Biome> f_207611_ = tag("is_taiga");
}
