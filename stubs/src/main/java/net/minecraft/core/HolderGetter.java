// Stand-in for Minecraft's net.minecraft.core.HolderGetter (host interface; not the real source).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
