// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer (host class; not the real source).
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/** How a synched value is copied when it is handed to another side (values travel in-process). */
public interface EntityDataSerializer<T> {
    T copy(T value);

    static <T> EntityDataSerializer<T> of(UnaryOperator<T> copy) { return copy::apply; }
}
