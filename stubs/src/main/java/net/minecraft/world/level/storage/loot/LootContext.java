// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext (host class; not the real source).
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** One loot roll in progress: its parameters, random source and the table being rolled. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queried;

    public LootContext(LootParams params, RandomSource random, ResourceLocation table) {
        this.params = params;
        this.random = random;
        this.queried = table;
    }

    /** getParamOrNull */
    @Nullable public <T> T m_78953_(LootContextParam<T> param) { return params.get(param); }
    /** getLevel */
    public ServerLevel m_78952_() { return params.level(); }
    /** getRandom */
    public RandomSource m_230907_() { return random; }

    /** Forge: the id of the table being rolled (the outermost one). */
    public ResourceLocation getQueriedLootTableId() { return queried; }
}
