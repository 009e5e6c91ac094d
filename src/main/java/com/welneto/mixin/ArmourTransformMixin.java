/*
 * Replaces the animation provider returned for a fitted armour part with an ArmourTransformCache.
 * The cache is built from the part's root, path and inverted parent transform, plus the original
 * provider. Parts with other names, or with a null root, path or name, keep the provider they had.
 */
package com.welneto.mixin;

import com.welneto.client.ArmourTransformCache;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.client.model.transformer.VanillaModelTransformer;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Wraps the part animation provider of fitted armour parts (helmet, chestplate,
 * leggings and boots variants v0 to v3) in an ArmourTransformCache.
 */
@Mixin(value = VanillaModelTransformer.VanillaMeshPartDefinition.class, remap = false)
public abstract class ArmourTransformMixin
{
    /**
     * Runs at RETURN so that the original provider already exists and can be passed to the
     * wrapper.
     */
    @Inject(method = "getModelPartAnimationProvider", at = @At("RETURN"), cancellable = true, require = 0)
    private void bks$cacheFitTransform(CallbackInfoReturnable<Supplier<OpenMatrix4f>> callback)
    {
        try
        {
            VanillaModelTransformer.VanillaMeshPartDefinition part =
                (VanillaModelTransformer.VanillaMeshPartDefinition) (Object) this;

            String name = part.partName();
            if (part.root() == null || part.path() == null || name == null)
            {
                return;
            }

            // A name must start with one of the four armour prefixes and contain a variant tag
            // from v0 to v3. For example, helmet_head_v2_0 qualifies, while helmet_head_0 and
            // cape_v1_0 do not.
            boolean fitPart = (name.startsWith("helmet_")
                        || name.startsWith("chestplate_")
                        || name.startsWith("leggings_")
                        || name.startsWith("boots_"))
                && (name.contains("_v0_")
                    || name.contains("_v1_")
                    || name.contains("_v2_")
                    || name.contains("_v3_"));
            if (!fitPart)
            {
                return;
            }

            callback.setReturnValue(new ArmourTransformCache(part.root(), part.path(),
                part.invertedParentTransform(), callback.getReturnValue()));
        }
        catch (LinkageError incompatibleApi)
        {
            // Keep the original provider if Epic Fight's API has changed.
        }
    }
}
