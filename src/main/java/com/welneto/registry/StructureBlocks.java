/*
 * Adds wool stairs, wool slabs and soil slabs. For each one, a helper registers a block in
 * InvaderBlocks.BLOCKS and a BlockItem of the same name in InvaderItems.ITEMS. These registrations
 * run as the static fields initialise, and register() only triggers that initialisation, so it has
 * to be called before either DeferredRegister fires. Each field is a Supplier that defers to its
 * RegistryObject, so calling get() before the blocks are registered fails.
 */
package com.welneto.registry;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.RegistryObject;

/** Extra building blocks: wool stairs and slabs, and soil slabs. */
public final class StructureBlocks {

    /** Coloured wool stairs and slabs. */
    public static final Supplier<Block> WHITE_STAIRS =
        stairs("white", Blocks.f_50041_);
    public static final Supplier<Block> BROWN_STAIRS =
        stairs("brown", Blocks.f_50106_);
    public static final Supplier<Block> WHITE_SLAB =
        slab("white", Blocks.f_50041_);
    public static final Supplier<Block> BROWN_SLAB =
        slab("brown", Blocks.f_50106_);

    /** Half-height soil blocks. */
    public static final Supplier<Block> DIRT_SLAB = soilSlab("dirt_slab");
    public static final Supplier<Block> COARSE_DIRT_SLAB = soilSlab("coarse_dirt_slab");

    /**
     * Soil slabs use the name as given, for example "dirt_slab" for both the block and the item,
     * with no suffix added.
     */
    private static Supplier<Block> soilSlab(String name) {
        RegistryObject<SlabBlock> block = InvaderBlocks.BLOCKS.register(name,
            () -> new SlabBlock(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283762_)
                .m_60978_(0.5f)
                .m_60918_(SoundType.f_56739_)));
        // The item supplier calls block.get() only when items are registered, which comes after
        // blocks.
        InvaderItems.ITEMS.register(name,
            () -> new BlockItem(block.get(),
                new Item.Properties()));
        // block::get turns RegistryObject<SlabBlock> into the Supplier<Block> the fields declare,
        // which the typed RegistryObject cannot be assigned to directly.
        return block::get;
    }

    /**
     * For name "white" both the block and the item become "white_wool_stairs"; the stairs take
     * their base state from full through a method reference.
     */
    private static Supplier<Block> stairs(String name, Block full) {
        RegistryObject<StairBlock> block = InvaderBlocks.BLOCKS.register(name + "_wool_stairs",
            () -> new StairBlock(full::m_49966_,
                BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.8f)
                    .m_60918_(SoundType.f_56745_)
                    .m_278183_()));
        InvaderItems.ITEMS.register(name + "_wool_stairs",
            () -> new BlockItem(block.get(),
                new Item.Properties()));
        return block::get;
    }

    /**
     * For name "brown" both ids become "brown_wool_slab".
     */
    private static Supplier<Block> slab(String name, Block full) {
        RegistryObject<SlabBlock> block = InvaderBlocks.BLOCKS.register(name + "_wool_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.m_284310_()
                .m_60978_(0.8f)
                .m_60918_(SoundType.f_56745_)
                .m_278183_()));
        InvaderItems.ITEMS.register(name + "_wool_slab",
            () -> new BlockItem(block.get(),
                new Item.Properties()));
        return block::get;
    }

    /**
     * Calling it only forces this class to load, which runs the static registrations above.
     */
    public static void register() {}

    private StructureBlocks() {}
}
