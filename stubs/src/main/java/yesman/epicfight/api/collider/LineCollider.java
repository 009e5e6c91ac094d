// Stand-in for Epic Fight's yesman.epicfight.api.collider.LineCollider (host class; not the real source).
package yesman.epicfight.api.collider;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A line from the centre along a vector (a pole or a lance). */
public class LineCollider extends Collider {
    protected final Vec3 modelVec;

    public LineCollider(Vec3 start, Vec3 vec) {
        super(start, new AABB(start, start.m_82549_(vec)));
        this.modelVec = vec;
    }

    @Override
    public boolean collide(OpenMatrix4f jointToWorld, AABB box) {
        return segmentHits(jointToWorld, modelCenter, modelCenter.m_82549_(modelVec), 0.05, box);
    }
}
