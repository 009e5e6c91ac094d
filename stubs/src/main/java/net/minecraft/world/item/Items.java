// Stand-in for Minecraft's net.minecraft.world.item.Items (host class; not the real source).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under their ids when this class loads. */
public final class Items {
    private Items() {}

    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));
    public static final Item f_42383_ = reg("iron_sword", new TieredItem(new Item.Properties().durability(250), 6, 1.6));
    public static final Item f_42430_ = reg("golden_sword", new TieredItem(new Item.Properties().durability(32), 4, 1.6));
    public static final Item f_42388_ = reg("diamond_sword", new TieredItem(new Item.Properties().durability(1561), 7, 1.6));
    public static final Item f_42391_ = reg("diamond_axe", new TieredItem(new Item.Properties().durability(1561), 9, 1.0));
    public static final Item f_42411_ = reg("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item BOW = f_42411_;
    public static final Item f_42717_ = reg("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item f_42713_ = reg("trident", new TridentItem(new Item.Properties().durability(250)));
    public static final Item f_42740_ = reg("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item f_42407_ = reg("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties()));
    /**
     * A plain item here, so it places no block, and the block loop below skips the taken id; the
     * game's torch item places a standing or wall torch.
     */
    public static final Item f_42000_ = reg("torch", new Item(new Item.Properties()));
    public static final Item f_42329_ = reg("stick", new Item(new Item.Properties()));
    public static final Item f_220219_ = reg("goat_horn", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42454_ = reg("leather", new Item(new Item.Properties()));
    public static final Item f_42416_ = reg("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42415_ = reg("diamond", new Item(new Item.Properties()));
    public static final Item f_42418_ = reg("netherite_ingot", new Item(new Item.Properties()));
    public static final Item f_42616_ = reg("emerald", new Item(new Item.Properties()));
    public static final Item f_42617_ = reg("item_frame", new Item(new Item.Properties()) {
        /** Hangs an item frame on the clicked face. */
        @Override public InteractionResult m_6225_(UseOnContext context) {
            Direction face = context.m_43719_();
            BlockPos pos = context.m_8083_().m_121945_(face);
            Player player = context.m_43723_();
            Level level = context.m_43725_();
            ItemStack stack = context.m_43722_();
            if (player != null && !player.m_36204_(pos, face, stack)) return InteractionResult.FAIL;
            // No check that the frame can stay on that face; the game's hanging-item use checks it
            // and places nothing when it cannot.
            ItemFrame frame = new ItemFrame(level, pos, face);
            if (!level.f_46443_) {
                level.m_7967_(frame);
                if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
    });

    static { // every vanilla block has its item
        Block air = Blocks.f_50016_;
        for (Block b : BuiltInRegistries.f_256975_) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(b);
            if (b != air && id.m_135827_().equals("minecraft") && !BuiltInRegistries.f_257033_.m_7804_(id))
                reg(id.m_135815_(), new BlockItem(b, new Item.Properties()));
        }
    }

    private static Item reg(String id, Item item) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
