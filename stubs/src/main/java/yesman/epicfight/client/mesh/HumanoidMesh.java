// Stand-in for Epic Fight's yesman.epicfight.client.mesh.HumanoidMesh (host class; not the real source).
package yesman.epicfight.client.mesh;

import yesman.epicfight.api.client.model.SkinnedMesh;

/** The biped body mesh; its hat layer can be hidden. */
public class HumanoidMesh extends SkinnedMesh {
    public final SkinnedMesh.SkinnedMeshPart hat = new SkinnedMesh.SkinnedMeshPart();

    public HumanoidMesh() { parts.put("hat", hat); }
}
