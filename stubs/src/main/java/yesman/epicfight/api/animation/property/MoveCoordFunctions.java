// Stand-in for Epic Fight's yesman.epicfight.api.animation.property.MoveCoordFunctions (host class; not the real source).
package yesman.epicfight.api.animation.property;

import org.joml.Vector3f;

import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** How an action clip's root motion becomes world movement. */
public final class MoveCoordFunctions {
    @FunctionalInterface
    public interface MoveCoordGetter {
        /** World-space displacement of the root between two clip times. */
        Vec3f get(DynamicAnimation animation, LivingEntityPatch<?> patch, TransformSheet coord, float from, float to);
    }

    /** The root sheet's travel between the times, turned by the body's yaw (model -Z is the facing). */
    public static final MoveCoordGetter MODEL_COORD = (animation, patch, coord, from, to) -> {
        Vec3f a = coord.getInterpolatedTranslation(from), b = coord.getInterpolatedTranslation(to);
        Vector3f d = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z)
                .rotateY((float) Math.PI - (float) Math.toRadians(patch.getYRot()));
        return new Vec3f(d.x, d.y, d.z);
    };

    private MoveCoordFunctions() {}
}
