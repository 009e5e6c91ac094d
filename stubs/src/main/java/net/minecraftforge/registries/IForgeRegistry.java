// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (host interface; not the real source).
package net.minecraftforge.registries;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a game registry; it reads and writes the same registry object. */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    /** The value under the id: the registry's default value when it has one, else null. */
    @Nullable
    V getValue(ResourceLocation id);
}
