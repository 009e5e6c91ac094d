// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams (host class; not the real source).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The parameters a loot roll can carry. */
public final class LootContextParams {
    /**
     * This stub has no last_damage_player, direct_killer_entity or explosion_radius parameter,
     * which Minecraft's LootContextParams also defines.
     */
    private LootContextParams() {}

    /** Where the roll happens. */
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>("this_entity");
    public static final LootContextParam<Entity> KILLER_ENTITY = new LootContextParam<>("killer_entity");
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = new LootContextParam<>("damage_source");
    public static final LootContextParam<BlockState> BLOCK_STATE = new LootContextParam<>("block_state");
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = new LootContextParam<>("block_entity");
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>("tool");
}
