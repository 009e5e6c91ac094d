// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam (host class; not the real source).
package net.minecraft.world.level.storage.loot.parameters;

/** A named, typed value a loot roll may be given (origin, the entity that died, the tool...). */
public final class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) { this.name = name; }

    @Override public String toString() { return "<parameter " + name + ">"; }
}
