/*
 * Epic Fight humanoid renderer for invaders whose mesh follows the entity's slim flag and whose
 * hat layer follows the head slot. render saves BodyMeshRenderScope.current, sets it to this
 * entity's mesh while the superclass renders, and restores the saved value in finally. A nested
 * render therefore hands back the outer mesh afterwards, and an exception cannot leave this
 * invader's mesh set.
 */
package com.welneto.client;

import com.welneto.entity.InvaderEntity;
import com.welneto.patch.InvaderPatch;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer;

/**
 * Renders invaders with the slim or classic body mesh chosen per entity, and marks that mesh as the
 * current body in {@link BodyMeshRenderScope} for the duration of the render call.
 */
public class PInvaderRenderer extends PHumanoidRenderer<InvaderEntity, InvaderPatch, PlayerModel<InvaderEntity>, InvaderRenderer, HumanoidMesh> {
    public PInvaderRenderer(EntityRendererProvider.Context context, EntityType<?> entityType) {
        // The cast through the wildcard lets Meshes.BIPED serve as the unchecked default mesh.
        super((AssetAccessor<HumanoidMesh>) (AssetAccessor<?>) Meshes.BIPED, context, (EntityType) entityType);
    }

    @Override
    public void render(InvaderEntity entity, InvaderPatch entitypatch, InvaderRenderer renderer, MultiBufferSource buffers, PoseStack poseStack, int light, float partialTicks) {
        SkinnedMesh previous = BodyMeshRenderScope.current;
        // getMeshProvider yields ALEX for slim invaders and BIPED otherwise.
        BodyMeshRenderScope.current = getMeshProvider(entitypatch).get();
        try {
            super.render(entity, entitypatch, renderer, buffers, poseStack, light, partialTicks);
        } finally {
            BodyMeshRenderScope.current = previous;
        }
    }

    @Override
    public AssetAccessor<HumanoidMesh> getMeshProvider(InvaderPatch patch) {
        return ((InvaderEntity) patch.getOriginal()).slim() ? Meshes.ALEX : Meshes.BIPED;
    }

    @Override
    protected void prepareModel(HumanoidMesh mesh, InvaderEntity entity, InvaderPatch patch, InvaderRenderer renderer) {
        // The superclass preparation runs first; the hat is then set hidden or shown on every
        // render, so it reappears once the helmet stops covering the skin.
        super.prepareModel(mesh, entity, patch, renderer);
        // Hide the hat layer when the equipped helmet covers the skin.
        if (mesh.hat != null) {
            mesh.hat.setHidden(InvaderRenderer.helmetCoversSkin(entity.m_6844_(EquipmentSlot.HEAD)));
        }
    }

    /**
     * Always BIPED, whatever the entity's slim flag.
     */
    public AssetAccessor<HumanoidMesh> getDefaultMesh() {
        return Meshes.BIPED;
    }
}
