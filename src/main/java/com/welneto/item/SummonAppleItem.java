package com.welneto.item;

import com.welneto.colours.Fights;
import com.welneto.config.InvaderConfig;
import com.welneto.invasion.InvasionData;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * An apple that makes a summon call of its kind when eaten. A call that goes through starts that kind's recharge
 * (configured in minutes); the apple itself is never used up.
 */
public class SummonAppleItem extends Item {

    /** Which call the apple makes. */
    public enum Kind { KINSHIP, HUNTER, BLOOD }

    private final Kind kind;

    public SummonAppleItem(Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            // Still recharging: say how long, shade the item for the rest of it and refuse the bite.
            long left = readyAt(sp) - sp.f_8924_.m_129783_().m_46467_();
            if (left > 0) {
                // There are 1200 ticks in a minute, and the count is rounded up. Example: 1300
                // ticks left shows "2 min", and 1 tick left shows "1 min".
                sp.m_5661_(Component.m_237113_("It recharges: " + ((left + 1199) / 1200) + " min").m_130940_(ChatFormatting.GRAY), true);
                // The remaining ticks are clamped to an int, so a very distant ready time cannot
                // overflow the cooldown.
                sp.m_36335_().m_41524_(this, (int) Math.min(Integer.MAX_VALUE, left));
                return InteractionResultHolder.m_19100_(held);
            }
        }
        // The check above runs only on the server. The client always starts the bite, and a
        // refused server use then cancels it.
        player.m_6672_(hand);                  // the bite animation; the call happens when it finishes
        return InteractionResultHolder.m_19096_(held);
    }

    @Override // invoked when the bite finishes
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            // The call is made before the clock is read. A call that fails starts no recharge and
            // the apple can be eaten again right away.
            boolean summoned = switch (kind) {
                case KINSHIP -> Fights.orange(player);
                case HUNTER -> Fights.blueCall(player);
                case BLOOD -> Fights.redCall(player);
            };
            // Only a call that went through starts the recharge.
            if (summoned) {
                InvasionData data = InvasionData.of(player.f_8924_);
                InvasionData.Clock clock = data.clock(player.m_20148_());
                int minutes = switch (kind) {
                    case KINSHIP -> InvaderConfig.ORANGE_RECHARGE.get();
                    case HUNTER -> InvaderConfig.BLUE_RECHARGE.get();
                    case BLOOD -> InvaderConfig.RED_RECHARGE.get();
                };
                // Multiplying by 1200L keeps the arithmetic in long. Example: 30 minutes is 36000
                // ticks past now.
                long ready = player.f_8924_.m_129783_().m_46467_() + minutes * 1200L;
                switch (kind) {
                    case KINSHIP -> clock.orangeReadyAt = ready;
                    case HUNTER -> clock.blueReadyAt = ready;
                    case BLOOD -> clock.redReadyAt = ready;
                }
                // The clock is edited in place, so InvasionData is told it changed.
                data.changed();
                // Shade the item for the whole recharge.
                player.m_36335_().m_41524_(this, minutes * 1200);
            }
        }
        // Returning the stack without calling the base method means nothing is eaten or removed.
        return stack;                                  // never consumed
    }

    // Game time at which this kind's call is ready again.
    private long readyAt(ServerPlayer player) {
        InvasionData.Clock clock = InvasionData.of(player.f_8924_).clock(player.m_20148_());
        return switch (kind) {
            case KINSHIP -> clock.orangeReadyAt;
            case HUNTER -> clock.blueReadyAt;
            case BLOOD -> clock.redReadyAt;
        };
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }
    /**
     * The bite lasts 32 ticks, 1.6 seconds, before finishUsingItem makes the call.
     */
    @Override public int m_8105_(ItemStack stack) { return 32; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.bks_invaders.summon_apple.tip." + kind.name().toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.GRAY));
    }
}
