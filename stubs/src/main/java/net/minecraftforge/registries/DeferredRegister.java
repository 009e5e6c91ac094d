// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister (host class; not the real source).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects a mod's entries for one registry; once attached to the mod bus, it adds them to the
 * registry, in the order given, when the {@link RegisterEvent} for that registry is posted, and
 * binds each {@link RegistryObject}.
 */
public class DeferredRegister<T> {
    /** Every register made, so the host knows which registries to fire. */
    static final List<DeferredRegister<?>> ALL = new CopyOnWriteArrayList<>();

    final ResourceKey<? extends Registry<T>> key;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modid) {
        this.key = key;
        this.modid = modid;
        ALL.add(this);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /** Adds an entry under modid:name; its supplier runs when the registry's event fires. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add " + name + " to a DeferredRegister after registration");
        ResourceLocation id = new ResourceLocation(modid, name);
        for (RegistryObject<T> o : entries.keySet())
            if (o.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /** Attaches this register to the mod bus. */
    public void register(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> addEntries(event));
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().m_135782_().equals(key.m_135782_())) return;
        registered = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            event.register(key, e.getKey().getId(), () -> value);
            e.getKey().bind(value);
        }
    }
}
