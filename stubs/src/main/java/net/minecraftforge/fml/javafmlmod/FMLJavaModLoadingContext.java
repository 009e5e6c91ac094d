// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (host class; not the real source).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context handed to the mod's constructor: it owns the mod bus. One mod here, so one context. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modBus = new EventBus("mod");

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    public IEventBus getModEventBus() { return modBus; }
}
