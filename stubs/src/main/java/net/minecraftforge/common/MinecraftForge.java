// Stand-in for Forge's net.minecraftforge.common.MinecraftForge (host class; not the real source).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the game bus, where world, entity, server and tick events are posted. */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
