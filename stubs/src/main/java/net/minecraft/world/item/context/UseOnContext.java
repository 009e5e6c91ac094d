// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext (host class; not the real source).
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A use of an item on a block: who, with which hand and stack, where it was clicked. */
public class UseOnContext {
    @Nullable private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;
    private final Level level;
    private final ItemStack stack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
        this.level = level;
        this.stack = stack;
    }

    protected BlockHitResult hit() { return hit; }
    public InteractionHand hand() { return hand; }

    /** getClickedPos */
    public BlockPos m_8083_() { return hit.getBlockPos(); }
    /** getClickedFace */
    public Direction m_43719_() { return hit.m_82434_(); }
    /** getClickLocation */
    public Vec3 m_43720_() { return hit.m_82450_(); }
    /** getItemInHand */
    public ItemStack m_43722_() { return stack; }
    /** getPlayer */
    @Nullable public Player m_43723_() { return player; }
    /** getLevel */
    public Level m_43725_() { return level; }
    /** getHorizontalDirection: the way the player faces, NORTH without one. */
    public Direction m_8125_() { return player == null ? Direction.NORTH : player.m_6350_(); }
}
