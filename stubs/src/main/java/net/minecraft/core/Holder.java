// Stand-in for Minecraft's net.minecraft.core.Holder (host interface; not the real source).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, and where it is registered when it is. */
public interface Holder<T> {
    /** value. */
    T m_203334_();
    /** is(tag). */
    boolean m_203656_(TagKey<T> tag);
    /** is(key). */
    boolean m_203565_(ResourceKey<T> key);
    /** unwrapKey: the registry key, when the value is registered. */
    default java.util.Optional<ResourceKey<T>> m_203543_() { return this instanceof Reference<T> r ? java.util.Optional.of(r.key()) : java.util.Optional.empty(); }

    record Reference<T>(Registry<T> registry, ResourceKey<T> key, T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public boolean m_203656_(TagKey<T> tag) { return registry.isIn(tag, value); }
        @Override public boolean m_203565_(ResourceKey<T> k) { return key == k; }
    }
}
