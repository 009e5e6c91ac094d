// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams (host class; not the real source).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** The level and the parameters a loot roll is made with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public LootParams(ServerLevel level) { this.level = level; }

    /** Adds a parameter (a null value is left out). */
    public <T> LootParams with(LootContextParam<T> param, @Nullable T value) {
        if (value != null) params.put(param, value);
        return this;
    }

    public ServerLevel level() { return level; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(LootContextParam<T> param) { return (T) params.get(param); }
}
