/*
 * At the head of tree placement, DecorationGuard is asked whether the feature's level and origin
 * are blocked. If they are, place reports failure without placing anything.
 */
package com.welneto.mixin;

import com.welneto.colosseum.DecorationGuard;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses tree placement at origins {@link DecorationGuard} reports as blocked.
 */
@Mixin(TreeFeature.class)
public abstract class StructureTreeMixin {

    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void bks$clearEntrances(FeaturePlaceContext<TreeConfiguration> context, CallbackInfoReturnable<Boolean> result) {
        if (DecorationGuard.treeBlocked(context.m_159774_(), context.m_159777_())) {
            // Setting a return value cancels the method, and false tells the caller that no tree
            // was placed.
            result.setReturnValue(false);
        }
    }
}
