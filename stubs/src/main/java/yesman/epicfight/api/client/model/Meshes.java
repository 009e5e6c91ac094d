// Stand-in for Epic Fight's yesman.epicfight.api.client.model.Meshes (host class; not the real source).
package yesman.epicfight.api.client.model;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.client.mesh.HumanoidMesh;

/** The built-in body meshes: classic (BIPED) and slim-armed (ALEX). */
public final class Meshes {
    public static final AssetAccessor<HumanoidMesh> BIPED = AssetAccessor.of(new ResourceLocation("epicfight", "entity/biped"), new HumanoidMesh());
    public static final AssetAccessor<HumanoidMesh> ALEX = AssetAccessor.of(new ResourceLocation("epicfight", "entity/biped_slim_arm"), new HumanoidMesh());

    private Meshes() {}
}
