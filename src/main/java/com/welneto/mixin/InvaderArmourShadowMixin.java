/*
 * Epic Fight's worn-item layer is cancelled at its head when the wearer is an invader and
 * ShaderPassBridge reports a shadow pass. Any other entity, and invaders in a normal pass, render
 * the layer as usual.
 */
package com.welneto.mixin;

import com.welneto.client.ShaderPassBridge;
import com.welneto.entity.InvaderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Skips Epic Fight's worn-item layer for invaders during the shadow pass, so only the body casts a shadow.
 */
@Mixin(value = WearableItemLayer.class, remap = false)
public abstract class InvaderArmourShadowMixin {

    @Inject(method = "renderLayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void bks$bodyOnlyShadow(LivingEntityPatch<?> patch, LivingEntity wearer, @Coerce Object layer, PoseStack poseStack, MultiBufferSource buffers, int light, OpenMatrix4f[] poses, float bob, float yaw, float pitch, float partialTick, CallbackInfo ci) {
        // Both conditions must hold before the layer is cancelled.
        if (wearer instanceof InvaderEntity && ShaderPassBridge.isShadowPass()) ci.cancel();
    }
}
