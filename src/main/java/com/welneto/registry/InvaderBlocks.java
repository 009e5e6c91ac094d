package com.welneto.registry;

import com.welneto.colosseum.ColosseumStoneBlock;
import com.welneto.decor.DecorationBlock;
import com.welneto.decor.FurnitureStorageBlock;
import com.welneto.decor.NightreignPropBlock;
import com.welneto.site.CampChestBlock;
import com.welneto.site.SeatMarkerBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Blocks under the bks_invaders namespace; each block id is also its item's id (InvaderItems).
 * StructureBlocks' static initialiser adds its stairs and slabs here too, so that class must load
 * before this register's event fires.
 */
public final class InvaderBlocks {
    private InvaderBlocks() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "bks_invaders");

    /** Hard as stone and a little more, so a stray swing does not take the arena's stone. */
    public static final RegistryObject<Block> COLOSSEUM_STONE = BLOCKS.register("colosseum_stone",
            () -> new ColosseumStoneBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60978_(3.0F)));

    /** Made like a chest. */
    public static final RegistryObject<Block> CAMP_CHEST = BLOCKS.register("camp_chest",
            () -> new CampChestBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50087_)));

    /** Nothing collides with it: the seated bandit stands in its cell. */
    public static final RegistryObject<Block> SEAT_MARKER = BLOCKS.register("seat_marker",
            () -> new SeatMarkerBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.5F).m_60910_().m_60955_()));

    // ---- Furniture ----
    // All are wooden and smaller than their cell, so none hides its neighbours' faces.

    public static final RegistryObject<Block> SPRUCE_CUPBOARD = BLOCKS.register("spruce_cupboard",
            () -> new FurnitureStorageBlock(wood(), DecorationBlock.Kind.SPRUCE_CUPBOARD));
    public static final RegistryObject<Block> SUPPLY_CRATE = BLOCKS.register("supply_crate",
            () -> new FurnitureStorageBlock(wood(), DecorationBlock.Kind.SUPPLY_CRATE));
    public static final RegistryObject<Block> SPRUCE_WALL_SHELF = BLOCKS.register("spruce_wall_shelf",
            () -> new DecorationBlock(wood(), DecorationBlock.Kind.SPRUCE_WALL_SHELF));
    public static final RegistryObject<Block> LANTERN_BRACKET = BLOCKS.register("lantern_bracket",
            () -> new DecorationBlock(wood().m_60953_(state -> 15), DecorationBlock.Kind.LANTERN_BRACKET));
    public static final RegistryObject<Block> CANDLE_STAND = BLOCKS.register("candle_stand",
            () -> new DecorationBlock(wood().m_60953_(state -> 9), DecorationBlock.Kind.CANDLE_STAND));

    // ---- NightReign ----
    // Grids are width x height x depth cells (NightreignPropShapes); at most 12 parts each.

    public static final RegistryObject<Block> NIGHTREIGN_BARREL_CRADLE = BLOCKS.register("nightreign_barrel_cradle",
            () -> new NightreignPropBlock(wood(), "nightreign_barrel_cradle", 2, 1, 1));
    public static final RegistryObject<Block> NIGHTREIGN_BENCH = BLOCKS.register("nightreign_bench",
            () -> new NightreignPropBlock(wood(), "nightreign_bench", 2, 1, 1));
    public static final RegistryObject<Block> NIGHTREIGN_WALL_TORCH = BLOCKS.register("nightreign_wall_torch",
            () -> new NightreignPropBlock(wood().m_60953_(state -> 14), "nightreign_wall_torch", 1, 1, 1));

    /** Wooden furniture: strength 2, wood sound, burns, lets light and faces through. */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.m_284310_()
                .m_60978_(2.0F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_()
                .m_278183_();
    }
}
