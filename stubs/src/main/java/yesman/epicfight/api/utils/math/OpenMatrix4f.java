// Stand-in for Epic Fight's yesman.epicfight.api.utils.math.OpenMatrix4f (host class; not the real source).
package yesman.epicfight.api.utils.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A 4x4 float matrix (column vectors, m<col><row> like joml), with the maths done by joml. */
public class OpenMatrix4f {
    public float m00 = 1, m01, m02, m03, m10, m11 = 1, m12, m13, m20, m21, m22 = 1, m23, m30, m31, m32, m33 = 1;

    public OpenMatrix4f() {}

    public OpenMatrix4f(OpenMatrix4f src) { load(src); }

    public OpenMatrix4f load(OpenMatrix4f s) {
        m00 = s.m00; m01 = s.m01; m02 = s.m02; m03 = s.m03; m10 = s.m10; m11 = s.m11; m12 = s.m12; m13 = s.m13;
        m20 = s.m20; m21 = s.m21; m22 = s.m22; m23 = s.m23; m30 = s.m30; m31 = s.m31; m32 = s.m32; m33 = s.m33;
        return this;
    }

    public Matrix4f toJoml() {
        return new Matrix4f(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
    }

    public static OpenMatrix4f of(Matrix4f m) {
        OpenMatrix4f o = new OpenMatrix4f();
        o.m00 = m.m00(); o.m01 = m.m01(); o.m02 = m.m02(); o.m03 = m.m03();
        o.m10 = m.m10(); o.m11 = m.m11(); o.m12 = m.m12(); o.m13 = m.m13();
        o.m20 = m.m20(); o.m21 = m.m21(); o.m22 = m.m22(); o.m23 = m.m23();
        o.m30 = m.m30(); o.m31 = m.m31(); o.m32 = m.m32(); o.m33 = m.m33();
        return o;
    }

    /** Translation then rotation, as one joint's local transform. */
    public static OpenMatrix4f fromTransform(Vec3f t, Quaternionf r) {
        return of(new Matrix4f().translate(t.x, t.y, t.z).rotate(r));
    }

    /** left * right: right is applied first. */
    public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right) {
        return of(left.toJoml().mul(right.toJoml()));
    }

    /** This matrix with its translation dropped (for normals). */
    public OpenMatrix4f removeTranslation() {
        OpenMatrix4f o = new OpenMatrix4f(this);
        o.m30 = o.m31 = o.m32 = 0;
        return o;
    }

    /** A model-space point: the matrix applied to a local point. */
    public static Vec3 transform(OpenMatrix4f m, Vec3 v) {
        Vector3f p = m.toJoml().transformPosition(new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
        return new Vec3(p.x, p.y, p.z);
    }
}
