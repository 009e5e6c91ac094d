// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (host class; not the real source).
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/**
 * Unlike Minecraft's Vec3, this stub does not implement Position, so it cannot be passed where a
 * Position is expected.
 */
public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public static final Vec3 ZERO = f_82478_;
    public final double f_82479_, f_82480_, f_82481_;
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    /** atCenterOf: the middle of a block. */
    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    /** atBottomCenterOf: the middle of a block's floor. */
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    /** atLowerCornerOf. */
    public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(f_82479_ + dx, f_82480_ + dy, f_82481_ + dz); }
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); }
    public Vec3 m_82546_(Vec3 v) { return m_82520_(-v.f_82479_, -v.f_82480_, -v.f_82481_); }
    public Vec3 m_82490_(double f) { return new Vec3(f_82479_ * f, f_82480_ * f, f_82481_ * f); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(f_82479_ * fx, f_82480_ * fy, f_82481_ * fz); }
    public Vec3 m_82541_() {
        double l = Math.sqrt(m_82556_());
        return l < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / l, f_82480_ / l, f_82481_ / l);
    }
    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    public double m_165924_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
    public double m_165925_() { return Math.sqrt(m_165924_()); }
    public double m_82531_(double px, double py, double pz) {
        double dx = px - f_82479_, dy = py - f_82480_, dz = pz - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_82557_(Vec3 v) { return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }

    /** relative: moved along a direction. */
    public Vec3 m_231075_(net.minecraft.core.Direction d, double n) {
        return m_82520_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }
    public Vec3 add(Vec3 v) { return m_82549_(v); }
    public Vec3 subtract(Vec3 v) { return m_82546_(v); }
    public Vec3 scale(double f) { return m_82490_(f); }
    public Vec3 normalize() { return m_82541_(); }
    public double distanceTo(Vec3 v) { return m_82554_(v); }
    public double distanceToSqr(Vec3 v) { return m_82557_(v); }
    public double horizontalDistance() { return m_165925_(); }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }
    /**
     * Objects.hash starts from 1, so these hash codes differ from Minecraft's Vec3, which starts
     * from the bits of x; equal vectors still hash alike here.
     */
    @Override public int hashCode() { return java.util.Objects.hash(f_82479_, f_82480_, f_82481_); }
    @Override public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
