/*
 * Lets an animation event run its own body for invader entities while catching any
 * RuntimeException or LinkageError it throws and passing it to ClipGuard.fail with the patch and
 * animation. Each injector cancels the original call, sets a per-thread flag and calls the same
 * method again on this event. That nested call sees the flag and returns from the injector, so the
 * real body runs inside the try.
 */
package com.welneto.mixin;

import com.welneto.entity.InvaderEntity;
import com.welneto.pvp.ClipGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationParameters;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Runs animation events of invader entities inside a guard, so an exception
 * thrown by one event is reported to ClipGuard instead of propagating.
 */
@Mixin(value = AnimationEvent.class, remap = false)
public abstract class AnimationEventGuardMixin
{
    /**
     * Per-thread re-entry flag. It is true only while a guarded call is on this thread's stack, so
     * threads do not affect each other.
     */
    @Unique
    private static final ThreadLocal<Boolean> bks$inside = ThreadLocal.withInitial(() -> false);

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private void bks$guard(LivingEntityPatch<?> patch, AssetAccessor<? extends StaticAnimation> animation,
                           float prevElapsed, float elapsed, CallbackInfo ci)
    {
        // Null patches, other entities and the nested re-entrant call fall through to the original
        // body without a guard.
        if (bks$inside.get() || patch == null || !(patch.getOriginal() instanceof InvaderEntity))
        {
            return;
        }

        ci.cancel();
        bks$inside.set(true);
        try
        {
            ((AnimationEvent) (Object) this).execute(patch, animation, prevElapsed, elapsed);
        }
        catch (RuntimeException | LinkageError e)
        {
            ClipGuard.fail(patch, animation, e);
        }
        finally
        {
            // Cleared in finally so that the next event on this thread is guarded again, even if a
            // throwable escapes.
            bks$inside.set(false);
        }
    }

    @Inject(method = "executeWithNewParams", at = @At("HEAD"), cancellable = true)
    private void bks$guardParams(LivingEntityPatch<?> patch, AssetAccessor<? extends StaticAnimation> animation,
                                 float prevElapsed, float elapsed,
                                 AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?> parameters,
                                 CallbackInfo ci)
    {
        // Same routing as execute, for the variant that carries its own animation parameters.
        if (bks$inside.get() || patch == null || !(patch.getOriginal() instanceof InvaderEntity))
        {
            return;
        }

        ci.cancel();
        bks$inside.set(true);
        try
        {
            ((AnimationEvent) (Object) this).executeWithNewParams(patch, animation, prevElapsed, elapsed, parameters);
        }
        catch (RuntimeException | LinkageError e)
        {
            ClipGuard.fail(patch, animation, e);
        }
        finally
        {
            bks$inside.set(false);
        }
    }
}
