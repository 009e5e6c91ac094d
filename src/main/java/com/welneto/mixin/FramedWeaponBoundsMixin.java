package com.welneto.mixin;

import com.welneto.client.NaturalFrameItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets Entity, which holds getBoundingBoxForCulling. The instanceof check below limits the
 * change to item frames.
 */
@Mixin(Entity.class)
public abstract class FramedWeaponBoundsMixin
{
    /**
     * Runs at RETURN, so it grows the box the original method computed. Other entities and other
     * frame items keep theirs unchanged.
     */
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void bks$includeOverhangingWeapon(CallbackInfoReturnable<AABB> result)
    {
        if ((Object) this instanceof ItemFrame frame
            && NaturalFrameItems.fullSize(frame.m_31822_()))
        {
            // A full-size item can stick out of the frame's own bounding box;
            // grow the culling box so it is not culled while still visible.
            result.setReturnValue(result.getReturnValue().m_82400_(
                NaturalFrameItems.renderMargin(frame)));
        }
    }
}
