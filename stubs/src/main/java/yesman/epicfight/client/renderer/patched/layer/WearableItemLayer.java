// Stand-in for Epic Fight's yesman.epicfight.client.renderer.patched.layer.WearableItemLayer (host class; not the real source).
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws worn armour on the patched body (the stand-in draws nothing). */
public class WearableItemLayer {
    public void renderLayer(LivingEntityPatch<?> patch, LivingEntity entity, Object vanillaLayer, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {}
}
