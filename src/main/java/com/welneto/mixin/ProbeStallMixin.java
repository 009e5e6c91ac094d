package com.welneto.mixin;

import com.welneto.pvp.Body;
import com.welneto.pvp.DuelGoal;
import com.welneto.pvp.Kit;
import com.welneto.pvp.Move;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Abandons a probe in {@link DuelGoal#probe} that cannot lead anywhere.
 *
 * When we are already about touching distance from the target and no light
 * move is available that would land, the remaining probes are dropped and
 * the probe call answers {@code false}, so the duel does not stall on it.
 */
@Mixin(value = DuelGoal.class, remap = false)
public abstract class ProbeStallMixin {

    @Shadow private int probesLeft;

    @Shadow protected abstract boolean lands(Move move);

    @Inject(method = "probe(ILcom/welneto/pvp/Body;Lcom/welneto/pvp/Kit;DD)Z", at = @At("HEAD"), cancellable = true)
    private void bks$leaveImpossibleProbe(int now, Body body, Kit kit, double dist,
                                           double combinedHalf, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity target = body.self().m_5448_();
        // With no target or no probes left there is nothing to abandon, so the original probe runs
        // unchanged.
        if (target == null || probesLeft <= 0) return;

        // Reach is half the sum of the two m_20205_ values. With 0.6 and 0.6 it is 0.6, so only
        // probes at a dist of up to 0.75 are judged.
        double reach = (body.self().m_20205_() + target.m_20205_()) * 0.5;
        // Only judge probes made at about touching distance; farther ones are left alone.
        if (dist > reach + 0.15) return;

        Move move = body.nextLight(now, false, body.self().m_20142_());
        // A light move that lands means the probe can still lead somewhere, so the original method
        // decides.
        if (move != null && lands(move)) return;

        // Zeroing probesLeft drops every remaining probe. Later calls then pass straight to the
        // original method.
        probesLeft = 0;
        body.self().tally().count("probe.abandoned.no_room_to_approach");
        cir.setReturnValue(false);
    }
}
