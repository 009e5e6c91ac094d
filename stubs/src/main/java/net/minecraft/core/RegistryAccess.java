// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (host interface; not the real source).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Finds any registry by its key: the built-in ones, and empty data-driven ones (structures, biomes...) made on first use. */
public interface RegistryAccess {
    RegistryAccess INSTANCE = new RegistryAccess() {};

    /** registryOrThrow. */
    default <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> k = (ResourceKey<? extends Registry<T>>) key;
        return BuiltInRegistries.make(k, null);
    }

    /** lookupOrThrow. */
    default <T> HolderGetter<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>m_175515_(key).m_255303_(); }
}
