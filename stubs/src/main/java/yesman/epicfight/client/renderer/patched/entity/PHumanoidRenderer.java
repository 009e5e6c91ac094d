// Stand-in for Epic Fight's yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer (host class; not the real source).
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Renders a humanoid through its patch: picks the mesh, prepares it, then draws it (drawing is not rebuilt). */
public class PHumanoidRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, M, R, AM extends HumanoidMesh> {
    protected final AssetAccessor<AM> mesh;
    protected final EntityType<?> entityType;
    public WearableItemLayer wearableLayer;

    public PHumanoidRenderer(AssetAccessor<AM> mesh, EntityRendererProvider.Context context, EntityType<?> entityType) {
        this.mesh = mesh;
        this.entityType = entityType;
    }

    /** Adds the layers drawn last (worn items); returns this renderer. */
    public PHumanoidRenderer<E, T, M, R, AM> initLayerLast(EntityRendererProvider.Context context, EntityType<?> entityType) {
        this.wearableLayer = new WearableItemLayer();
        return this;
    }

    public AssetAccessor<AM> getMeshProvider(T patch) { return getDefaultMesh(); }

    public AssetAccessor<AM> getDefaultMesh() { return mesh; }

    protected void prepareModel(AM mesh, E entity, T patch, R renderer) { mesh.hat.setHidden(false); }

    public void render(E entity, T patch, R renderer, MultiBufferSource buffers, PoseStack poseStack, int packedLight, float partialTicks) {
        prepareModel(getMeshProvider(patch).get(), entity, patch, renderer);
    }
}
