// Stand-in for Minecraft's net.minecraft.core.Registry (host interface; not the real source).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;

/** Ids to values and back, in insertion order, with tags. The one implementation is MappedRegistry. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();
    /** getKey: the id of a value (a defaulted registry answers its default id for unknown values). */
    ResourceLocation m_7981_(T value);
    /** get: the value under an id (a defaulted registry answers its default value when missing). */
    T m_7745_(ResourceLocation id);
    Optional<T> m_6612_(ResourceLocation id);
    boolean m_7804_(ResourceLocation id);
    Set<ResourceLocation> m_6566_();
    /** asLookup: holders by key. */
    HolderGetter<T> m_255303_();
    /** Holder of a registered value (tags answer through it). */
    Optional<Holder.Reference<T>> holder(ResourceLocation id);

    /** Registers a value under an id; a second value under one id is refused. */
    T register(ResourceLocation id, T value);
    /** Whether the value is in the tag (tag JSON files and bound entries). */
    boolean isIn(TagKey<T> tag, T value);
    /** Adds entries to a tag (for stand-ins that know a vanilla tag's members). */
    void bindTag(TagKey<T> tag, Iterable<? extends T> values);

    default T get(ResourceLocation id) { return m_7745_(id); }
    default ResourceLocation getKey(T value) { return m_7981_(value); }
}
