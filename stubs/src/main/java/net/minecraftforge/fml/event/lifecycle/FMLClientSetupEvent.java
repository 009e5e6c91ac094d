// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (host class; not the real source).
package net.minecraftforge.fml.event.lifecycle;

/** Mod-bus event fired after common setup, on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {}
