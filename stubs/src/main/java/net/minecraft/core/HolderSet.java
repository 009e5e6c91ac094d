// Stand-in for Minecraft's net.minecraft.core.HolderSet (host interface; not the real source).
package net.minecraft.core;

import java.util.List;

/** A set of holders (for example the biomes a structure may start in). */
public interface HolderSet<T> {
    /** contains. */
    boolean m_203333_(Holder<T> holder);

    static <T> HolderSet<T> of(List<Holder<T>> holders) { return holders::contains; }

    static <T> HolderSet<T> empty() { return of(List.of()); }
}
