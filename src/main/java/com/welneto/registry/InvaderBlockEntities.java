/*
 * Registers the mod's four block-entity types in a Forge deferred register under the bks_invaders
 * namespace. Each type is made lazily inside its supplier from its entity constructor and the
 * block or blocks it may sit on, read from InvaderBlocks. Those block registry objects therefore
 * have to be registered before these suppliers run. TYPES itself must be hooked to the mod event
 * bus for any entry to register.
 */
package com.welneto.registry;

import com.welneto.colosseum.ColosseumStoneEntity;
import com.welneto.decor.FurnitureStorageEntity;
import com.welneto.site.CampChestEntity;
import com.welneto.site.SeatMarkerEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block-entity types registered by the mod.
 */
public final class InvaderBlockEntities {
    /**
     * Holds only static registry objects, so it is never instantiated.
     */
    private InvaderBlockEntities() {}

    /**
     * Entries resolve to ids of the form bks_invaders:<name>, for example bks_invaders:camp_chest.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "bks_invaders");

    /**
     * InvaderBlocks.COLOSSEUM_STONE.get() runs only when the register fires, so the block has to
     * be registered by then.
     */
    public static final RegistryObject<BlockEntityType<ColosseumStoneEntity>> COLOSSEUM_STONE =
            TYPES.register("colosseum_stone", () -> BlockEntityType.Builder.m_155273_(
                    ColosseumStoneEntity::new, new Block[]{(Block) InvaderBlocks.COLOSSEUM_STONE.get()}).m_58966_(null));

    /**
     * The valid-block array holds only the camp chest block, so this type matches that one block
     * alone.
     */
    public static final RegistryObject<BlockEntityType<CampChestEntity>> CAMP_CHEST =
            TYPES.register("camp_chest", () -> BlockEntityType.Builder.m_155273_(
                    CampChestEntity::new, new Block[]{(Block) InvaderBlocks.CAMP_CHEST.get()}).m_58966_(null));

    /** Block entity of the seat marker block. */
    public static final RegistryObject<BlockEntityType<SeatMarkerEntity>> SEAT_MARKER =
            TYPES.register("seat_marker", () -> BlockEntityType.Builder.m_155273_(
                    SeatMarkerEntity::new, new Block[]{(Block) InvaderBlocks.SEAT_MARKER.get()}).m_58966_(null));

    /** Shared by the cupboard and the supply crate. */
    public static final RegistryObject<BlockEntityType<FurnitureStorageEntity>> FURNITURE_STORAGE =
            TYPES.register("furniture_storage", () -> BlockEntityType.Builder.m_155273_(
                    FurnitureStorageEntity::new, new Block[]{(Block) InvaderBlocks.SPRUCE_CUPBOARD.get(), (Block) InvaderBlocks.SUPPLY_CRATE.get()}).m_58966_(null));
}
