/*
 * After each load attempt returns, a template in the bks_invaders namespace is cast to
 * VoidBoundaryTemplate and told to discard its void boundary. Other namespaces and empty results
 * pass through unchanged.
 */
package com.welneto.mixin;

import com.welneto.colosseum.VoidBoundaryTemplate;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Discards the void boundary of this mod's templates as the manager loads them.
 */
@Mixin(StructureTemplateManager.class)
public abstract class StructureVoidManagerMixin {

    @Inject(method = "tryLoad", at = @At("RETURN"))
    private void bks$preserveBoundary(ResourceLocation id, CallbackInfoReturnable<Optional<StructureTemplate>> callback) {
        if (!id.m_135827_().equals("bks_invaders")) return;
        // The cast succeeds only if the loaded template's class implements VoidBoundaryTemplate,
        // and an empty Optional skips the call.
        callback.getReturnValue().ifPresent(t -> ((VoidBoundaryTemplate) t).bks$discardVoidBoundary());
    }

}
