// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (host class; not the real source).
package net.minecraftforge.fml.event.lifecycle;

/** Mod-bus event fired once after registration, on both dists. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
