// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent (host class; not the real source).
package net.minecraftforge.registries;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Mod-bus event, posted once per registry: listeners add their entries to that registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key) { this.key = key; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    /** Registers the value when this event is for that registry; otherwise does nothing. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> value) {
        if (registryKey.m_135782_().equals(key.m_135782_())) ForgeRegistries.registry(registryKey).register(id, value.get());
    }

    /**
     * Host entry point: posts a RegisterEvent on the mod bus for every registry, blocks first and
     * items second (items refer to blocks), then every other registry in the order it was made
     * (the game's own, Forge's loot modifier serializers, then those the mod's registers named).
     */
    public static void fireAll(IEventBus modBus) {
        Set<ResourceLocation> order = new LinkedHashSet<>();
        order.add(Registries.BLOCK.m_135782_());
        order.add(Registries.ITEM.m_135782_());
        ForgeRegistries.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        for (DeferredRegister<?> r : DeferredRegister.ALL) ForgeRegistries.registry(r.key);
        order.addAll(BuiltInRegistries.ALL.keySet());
        for (ResourceLocation id : order) modBus.post(new RegisterEvent(ResourceKey.m_135788_(id)));
    }
}
