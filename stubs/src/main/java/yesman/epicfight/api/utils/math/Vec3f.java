// Stand-in for Epic Fight's yesman.epicfight.api.utils.math.Vec3f (host class; not the real source).
package yesman.epicfight.api.utils.math;

/** A mutable float vector. */
public class Vec3f {
    public float x, y, z;

    public Vec3f() {}

    public Vec3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3f interpolate(Vec3f a, Vec3f b, float t) {
        return new Vec3f(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
