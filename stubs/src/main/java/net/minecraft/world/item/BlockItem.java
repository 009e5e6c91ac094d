// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host class; not the real source).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The item of a block: used on a block it places its block, as the block's placement rule says. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties p) {
        super(p);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block block() { return block; }

    @Override
    public InteractionResult m_6225_(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** Places the block: getStateForPlacement, canSurvive, set the state, then setPlacedBy. */
    public InteractionResult place(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.m_43722_();
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        if (player != null && !player.m_36204_(pos, ctx.m_43719_(), stack)) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(ctx);
        // Only canSurvive is checked here; Minecraft also refuses a state whose shape would
        // collide with entities.
        if (state == null || !state.m_60710_(level, pos)) return InteractionResult.FAIL;
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) block.m_6402_(level, pos, placed, player, stack);
        // This stub plays no placing sound, sends no game event and copies no block-entity data
        // from the stack, all of which Minecraft's place does.
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return id == null ? super.descriptionId() : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
