// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority (host class; not the real source).
package net.minecraftforge.eventbus.api;

/** Listener order on a bus: HIGHEST runs first. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
