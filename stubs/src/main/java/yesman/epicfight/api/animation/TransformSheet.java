// Stand-in for Epic Fight's yesman.epicfight.api.animation.TransformSheet (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/** The keyframes of one joint: time, translation and rotation, interpolated linearly (slerp). */
public class TransformSheet {
    private record Key(float time, Vec3f translation, Quaternionf rotation) {}

    private final List<Key> keys = new ArrayList<>();

    /** Keys must be added in time order. */
    public TransformSheet key(float time, Vec3f translation, Quaternionf rotation) {
        keys.add(new Key(time, translation, rotation));
        return this;
    }

    private int before(float time) {
        int i = 0;
        while (i + 1 < keys.size() && keys.get(i + 1).time <= time) i++;
        return i;
    }

    private float fraction(int i, float time) {
        if (i + 1 >= keys.size()) return 0;
        Key a = keys.get(i), b = keys.get(i + 1);
        return b.time <= a.time ? 0 : Math.max(0, Math.min(1, (time - a.time) / (b.time - a.time)));
    }

    public Vec3f getInterpolatedTranslation(float time) {
        if (keys.isEmpty()) return new Vec3f();
        int i = before(time);
        Key a = keys.get(i), b = keys.get(Math.min(i + 1, keys.size() - 1));
        return Vec3f.interpolate(a.translation, b.translation, fraction(i, time));
    }

    private Quaternionf getInterpolatedRotation(float time) {
        if (keys.isEmpty()) return new Quaternionf();
        int i = before(time);
        Key a = keys.get(i), b = keys.get(Math.min(i + 1, keys.size() - 1));
        return new Quaternionf(a.rotation).slerp(b.rotation, fraction(i, time));
    }

    public OpenMatrix4f getInterpolatedTransform(float time) {
        return OpenMatrix4f.fromTransform(getInterpolatedTranslation(time), getInterpolatedRotation(time));
    }
}
