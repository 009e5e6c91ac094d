/*
 * Post-processes the root-motion vector that EpicFight's ActionAnimation.getCoordVector returns,
 * passing it through AttackRootMotion.clip when the animation is an AttackAnimation.
 */
package com.welneto.mixin;

import com.welneto.pvp.AttackRootMotion;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Keeps a strike's inward root motion from drawing the fighter through their opponent. */
@Mixin(ActionAnimation.class)
public abstract class AttackRootMotionMixin {

  /**
   * Injecting at RETURN lets the original vector be computed first and then replaced by the
   * clipped one; cancellable is what allows setReturnValue. require = 1 makes mixin application
   * fail if the target method is not found, rather than skipping the injection silently.
   */
  @Inject(
      method =
          "getCoordVector(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
              + "Lyesman/epicfight/api/asset/AssetAccessor;)Lnet/minecraft/world/phys/Vec3;",
      at = @At("RETURN"),
      cancellable = true,
      remap = false,
      require = 1)
  private void bks$limitInwardAttackMotion(
      LivingEntityPatch<?> patch,
      AssetAccessor<? extends DynamicAnimation> playing,
      CallbackInfoReturnable<Vec3> result) {
    // Only attack animations are clipped; other action animations are untouched.
    if ((Object) this instanceof AttackAnimation attack)
      result.setReturnValue(AttackRootMotion.clip(patch, attack, result.getReturnValue()));
  }
}
