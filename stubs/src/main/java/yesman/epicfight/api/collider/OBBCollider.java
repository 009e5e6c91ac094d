// Stand-in for Epic Fight's yesman.epicfight.api.collider.OBBCollider (host class; not the real source).
package yesman.epicfight.api.collider;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** An oriented box: half extents along the joint's axes, its long axis on Z (a blade). */
public class OBBCollider extends Collider {
    /** Four corners of the box relative to its centre; their absolute values are the half extents. */
    protected final Vec3[] modelVertices;

    public OBBCollider(double halfX, double halfY, double halfZ, double centerX, double centerY, double centerZ) {
        super(new Vec3(centerX, centerY, centerZ), new AABB(centerX - halfX, centerY - halfY, centerZ - halfZ,
                centerX + halfX, centerY + halfY, centerZ + halfZ));
        this.modelVertices = new Vec3[]{new Vec3(halfX, halfY, -halfZ), new Vec3(halfX, halfY, halfZ),
                new Vec3(-halfX, halfY, halfZ), new Vec3(-halfX, halfY, -halfZ)};
    }

    @Override
    public boolean collide(OpenMatrix4f jointToWorld, AABB box) {
        Vec3 half = modelVertices[1];
        Vec3 a = modelCenter.m_82520_(0, 0, -half.f_82481_), b = modelCenter.m_82520_(0, 0, half.f_82481_);
        return segmentHits(jointToWorld, a, b, Math.max(Math.abs(half.f_82479_), Math.abs(half.f_82480_)), box);
    }
}
