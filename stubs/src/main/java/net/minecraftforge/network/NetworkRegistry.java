// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry (host class; not the real source).
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Creates the mod's network channels. Both peers run in this process, so their versions always match. */
public class NetworkRegistry {
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        String v = version.get();
        if (!clientAccepts.test(v) || !serverAccepts.test(v))
            throw new IllegalStateException("Channel " + name + " refuses its own version " + v);
        return new SimpleChannel(name);
    }
}
