// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes (host class; not the real source).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Biome keys; the plains (the whole flat world) and the desert are registered with their biomes. */
public class Biomes {
    private static final Registry<Biome> REGISTRY = RegistryAccess.INSTANCE.m_175515_(Registries.BIOME);
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8f);
    /** The desert. */
    public static final ResourceKey<Biome> f_48203_ = register("desert", 2.0f);

    private static ResourceKey<Biome> register(String id, float temperature) {
        REGISTRY.register(new ResourceLocation(id), new Biome(temperature));
        return ResourceKey.m_135785_(Registries.BIOME, new ResourceLocation(id));
    }

    /** Host use: the registered holder of a biome. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) { return REGISTRY.holder(key.m_135782_()).orElseThrow(); }
}
