// Stand-in for Minecraft's net.minecraft.Util (host class; not the real source).
package net.minecraft;

import net.minecraft.util.RandomSource;

import java.util.List;

public final class Util {
    private Util() {}

    /** shuffle: Fisher-Yates with the given random source. */
    public static <T> void m_214673_(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.m_188503_(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
