/*
 * Marks, for the length of each skinned mesh draw, whether that mesh carries fitted armour parts.
 * It pushes a flag onto ArmourShaderScope at the head of drawPosed and pops it when drawPosed
 * returns. The flag is worked out on the first draw of each mesh instance and reused afterwards.
 */
package com.welneto.mixin;

import com.welneto.client.ArmourShaderScope;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.client.model.SkinnedMesh;

/**
 * Opens an armour shader scope around each drawPosed call. The scope is
 * active only for meshes that contain fitted armour parts; this is checked
 * once per mesh from its part names.
 */
@Mixin(value = SkinnedMesh.class, remap = false)
public abstract class ArmourShaderScopeMixin
{
    /**
     * Null means not yet checked. After the first drawPosed it stays true or false for the life of
     * this mesh.
     */
    @Unique private Boolean bks$shaderOwned;

    @Inject(method = "drawPosed", at = @At("HEAD"), require = 0)
    private void bks$beginArmour(CallbackInfo ci)
    {
        if (bks$shaderOwned == null)
        {
            // Set before the scan so that a mesh with no matching part, or with no parts at all,
            // ends up false.
            bks$shaderOwned = false;
            try
            {
                for (Map.Entry<String, SkinnedMesh.SkinnedMeshPart> entry : ((SkinnedMesh) (Object) this).getPartEntry())
                {
                    String name = entry.getKey();
                    // Only v0 variants count here. A part named chestplate_body_v0_1 makes the
                    // mesh owned, but chestplate_body_v1_1 does not.
                    if (name.startsWith("helmet_head_v0_")
                        || name.startsWith("chestplate_right_arm_v0_")
                        || name.startsWith("chestplate_left_arm_v0_")
                        || name.startsWith("chestplate_body_v0_")
                        || name.startsWith("leggings_body_v0_")
                        || name.startsWith("leggings_right_leg_v0_")
                        || name.startsWith("leggings_left_leg_v0_")
                        || name.startsWith("boots_right_leg_v0_")
                        || name.startsWith("boots_left_leg_v0_"))
                    {
                        bks$shaderOwned = true;
                        break;
                    }
                }
            }
            catch (LinkageError incompatibleApi)
            {
                // An API mismatch while reading parts leaves the mesh unowned, and it is not
                // checked again.
                bks$shaderOwned = false;
            }
        }
        ArmourShaderScope.push(bks$shaderOwned);
    }

    @Inject(method = "drawPosed", at = @At("RETURN"), require = 0)
    private void bks$endArmour(CallbackInfo ci)
    {
        ArmourShaderScope.pop();
    }
}
