// Stand-in for Epic Fight's yesman.epicfight.api.collider.MultiCollider (host class; not the real source).
package yesman.epicfight.api.collider;

import java.util.List;

import net.minecraft.world.phys.AABB;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Several volumes that hit as one. */
public class MultiCollider<T extends Collider> extends Collider {
    protected final List<T> colliders;

    public MultiCollider(List<T> colliders) {
        super(colliders.get(0).modelCenter, colliders.get(0).outerAABB);
        this.colliders = List.copyOf(colliders);
    }

    @Override
    public boolean collide(OpenMatrix4f jointToWorld, AABB box) {
        for (T c : colliders) if (c.collide(jointToWorld, box)) return true;
        return false;
    }
}
