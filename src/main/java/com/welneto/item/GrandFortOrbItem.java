package com.welneto.item;

import com.welneto.colosseum.GrandFortSearch;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Grand Fort Orb. Use it in the Overworld to be led toward a Grand Fort ({@link GrandFortSearch}); sneak-use
 * clears the current tuning and retunes to a fresh one.
 */
public final class GrandFortOrbItem extends Item {

    /** The binding shape this build writes. */
    public static final int TARGET_VERSION = 2;

    /** The binding compound inside the stack, or an empty tag when the orb has never been used. */
    public static CompoundTag data(ItemStack stack) {
        // Missing the binding key reads as an empty compound, so callers see the same empty tag
        // for an untagged stack and for a stack whose tuning was cleared.
        return stack.m_41782_() ? stack.m_41783_().m_128469_("bks_grand_fort") : new CompoundTag();
    }

    /** Write a fresh tuning — the seed and the target it leads to. */
    public static void bind(ItemStack stack, long seed, BlockPos target) {
        // The compound is built fresh and swapped in whole, so no key from an older binding
        // survives a retune.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", TARGET_VERSION);
        tag.m_128356_("seed", seed);
        // The target is stored as BlockPos's packed long, so readers must unpack it the same way.
        tag.m_128356_("target", target.m_121878_());
        stack.m_41784_().m_128365_("bks_grand_fort", tag);
    }

    /** Clear the tuning — no-op when already cleared. */
    public static void clear(ItemStack stack) {
        stack.m_41784_().m_128473_("bks_grand_fort");
    }

    public GrandFortOrbItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        // The tuning and the search run server-side.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (user instanceof ServerPlayer sp) {
            // Only usable in the Overworld.
            if (level.m_46472_() != Level.f_46428_) {
                sp.m_5661_(Component.m_237115_("item.bks_invaders.grand_fort_orb.overworld"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Sneak-use is the retune: clear an existing tuning so the use below re-binds a fresh fort.
            if (user.m_6144_()) {
                // The running search is cancelled before the binding is cleared, so the use below
                // starts from nothing rather than the old target.
                GrandFortSearch.cancel(sp);
                clear(stack);
            }
            GrandFortSearch.use(sp, stack);
            // 40 ticks is two seconds. It applies to both plain and sneak use.
            user.m_36335_().m_41524_(this, 40); // debounce
        }
        // A server-side player that is not a ServerPlayer gets CONSUME without anything being
        // done.
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true; // it always shimmers
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.m_237115_("item.bks_invaders.grand_fort_orb.tip").m_130940_(ChatFormatting.GRAY));
        tips.add(Component.m_237115_("item.bks_invaders.grand_fort_orb.retune").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
