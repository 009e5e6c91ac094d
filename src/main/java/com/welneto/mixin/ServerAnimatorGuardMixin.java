/*
 * The server animator's tick is guarded for invaders by re-entry. The hook cancels the original
 * call, sets a thread-local flag and calls tick again, and the flag lets that inner call pass
 * straight through. If the inner tick throws, the playing clip is looked up, passed to
 * ClipGuard.fail with the error, and the empty animation is played. Errors thrown by those
 * recovery steps are swallowed.
 */
package com.welneto.mixin;

import com.welneto.entity.InvaderEntity;
import com.welneto.pvp.ClipGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.ServerAnimator;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Wraps the server animator's tick for invaders. A failing tick is reported to ClipGuard with the clip that
 * was playing, and the animator falls back to the empty animation, so one body loses a single update.
 */
@Mixin(value = ServerAnimator.class, remap = false)
public abstract class ServerAnimatorGuardMixin {

    /**
     * Without this per-thread marker, self.tick() would re-enter this hook and recurse without
     * end.
     */
    @Unique
    private static final ThreadLocal<Boolean> bks$ticking = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void bks$guard(CallbackInfo ci) {
        ServerAnimator self = (ServerAnimator) (Object) this;
        LivingEntityPatch<?> patch = self.getEntityPatch();
        // Non-invaders, and animators without a patch, take the normal tick unchanged.
        if (bks$ticking.get() || patch == null || !(patch.getOriginal() instanceof InvaderEntity)) return;

        ci.cancel();
        bks$ticking.set(Boolean.TRUE);
        try {
            self.tick();
        } catch (RuntimeException | LinkageError e) {
            AssetAccessor<? extends StaticAnimation> clip = null;
            // The clip lookup is wrapped too, so an animator that fails here still reaches
            // ClipGuard with a null clip.
            try {
                AnimationPlayer player = self.getPlayerFor(null);
                clip = player == null || player.isEmpty() ? null : player.getRealAnimation();
            } catch (RuntimeException | LinkageError ignored) {
            }
            ClipGuard.fail(patch, clip, e);
            try {
                self.playAnimation(Animations.EMPTY_ANIMATION, 0.0F);
            } catch (RuntimeException | LinkageError ignored) {
            }
        } finally {
            // Cleared in finally because errors of other types propagate, and a flag left set
            // would make later ticks on this thread skip the guard.
            bks$ticking.set(Boolean.FALSE);
        }
    }
}
