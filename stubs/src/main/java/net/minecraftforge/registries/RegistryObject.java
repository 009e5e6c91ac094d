// Stand-in for Forge's net.minecraftforge.registries.RegistryObject (host class; not the real source).
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A handle on a registry entry that a {@link DeferredRegister} fills in when registration fires. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    void bind(T value) { this.value = value; }

    /** The registered value; asking before registration has fired is an error. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    public boolean isPresent() { return value != null; }
}
