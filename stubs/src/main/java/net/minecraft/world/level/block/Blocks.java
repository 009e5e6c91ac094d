// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host class; not the real source).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/** The vanilla blocks the mod names, registered under their ids when this class loads. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air()));
    public static final Block AIR = f_50016_;
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5f, 6f)));
    public static final Block STONE = f_50069_;
    public static final Block BEDROCK = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1f, 3600000f)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5f)));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6f)));
    public static final Block f_50599_ = register("coarse_dirt", new Block(Properties.m_284310_().m_60978_(0.5f)));
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60978_(0.5f)));
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60978_(0.8f)));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60913_(1.5f, 6f)));
    public static final Block f_50079_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(2f, 6f)));
    public static final Block f_50618_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(5f, 6f)));
    public static final Block f_50041_ = register("white_wool", new Block(Properties.m_284310_().m_60978_(0.8f).m_278183_()));
    public static final Block f_50106_ = register("brown_wool", new Block(Properties.m_284310_().m_60978_(0.8f).m_278183_()));
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5f), () -> BlockEntityType.CHEST));
    /** Structure void: a template's "keep what is there" marker, with no collision. */
    public static final Block f_50454_ = register("structure_void", new Block(Properties.m_284310_().m_60910_().replaceable()));
    /**
     * A plain block with no layers and no collision; Minecraft's snow layer gains collision from
     * its layer count.
     */
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_50034_ = register("grass", new BushBlock(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_50035_ = register("fern", new BushBlock(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(Properties.m_284310_().m_60910_()));
    // Hazards an invader will not step into.
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60910_().m_60978_(4f)));
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_60910_().replaceable().m_60953_(s -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_60910_().replaceable().m_60953_(s -> 10)));
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60978_(0.4f)));
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60978_(0.5f).m_60953_(s -> 3)));
    /**
     * Emits light whether or not lit, as this stub gives campfires no lit state; Minecraft's unlit
     * campfire gives none.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60978_(2f).m_60953_(s -> 15)));
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60978_(2f).m_60953_(s -> 10)));
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60910_().m_60978_(0.25f)));
    // Small fragile plants of caves and lush ground that terrain work may overwrite.
    public static final Block f_152538_ = register("moss_carpet", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_152539_ = register("hanging_roots", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_152540_ = register("glow_lichen", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_152543_ = register("spore_blossom", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_152545_ = register("azalea", new Block(Properties.m_284310_().m_60910_().replaceable()));
    public static final Block f_152546_ = register("flowering_azalea", new Block(Properties.m_284310_().m_60910_().replaceable()));

    static {
        // Only the blocks bound here belong to these tags; Minecraft fills tags from data packs.
        BuiltInRegistries.f_256975_.bindTag(BlockTags.f_13090_, List.of(f_50041_, f_50106_));
        BuiltInRegistries.f_256975_.bindTag(BlockTags.f_13031_, List.of(f_50399_, f_50403_));
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
    }
}
