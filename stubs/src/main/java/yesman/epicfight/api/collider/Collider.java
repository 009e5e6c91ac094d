// Stand-in for Epic Fight's yesman.epicfight.api.collider.Collider (host class; not the real source).
package yesman.epicfight.api.collider;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A hit volume in a joint's space. */
public abstract class Collider {
    /** Centre in joint space. */
    protected final Vec3 modelCenter;
    /** A box around the whole volume, in joint space. */
    protected final AABB outerAABB;

    protected Collider(Vec3 modelCenter, AABB outerAABB) {
        this.modelCenter = modelCenter;
        this.outerAABB = outerAABB;
    }

    /** Distance from the joint to the far end along Z. */
    public float reach() { return (float) Math.max(Math.abs(outerAABB.f_82290_), Math.abs(outerAABB.f_82293_)); }

    /** Whether the volume, placed by a joint-to-world transform, touches the box. */
    public abstract boolean collide(OpenMatrix4f jointToWorld, AABB box);

    /** Samples the segment a..b (joint space) in world space against the box grown by the radius. */
    protected static boolean segmentHits(OpenMatrix4f toWorld, Vec3 a, Vec3 b, double radius, AABB box) {
        AABB grown = box.m_82400_(radius);
        for (int i = 0; i <= 8; i++) {
            Vec3 p = OpenMatrix4f.transform(toWorld, a.m_82549_(b.m_82546_(a).m_82490_(i / 8.0)));
            if (grown.m_82390_(p)) return true;
        }
        return false;
    }
}
