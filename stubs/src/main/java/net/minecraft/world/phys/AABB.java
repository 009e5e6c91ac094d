// Stand-in for Minecraft's net.minecraft.world.phys.AABB (host class; not the real source).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

import java.util.Optional;

/**
 * This stub defines no equals or hashCode, so two boxes with the same six bounds are unequal and
 * hash apart, while Minecraft's AABB compares all six bounds with Double.compare.
 */
public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x0, double y0, double z0, double x1, double y1, double z1) {
        this.f_82288_ = this.minX = Math.min(x0, x1);
        this.f_82289_ = this.minY = Math.min(y0, y1);
        this.f_82290_ = this.minZ = Math.min(z0, z1);
        this.f_82291_ = this.maxX = Math.max(x0, x1);
        this.f_82292_ = this.maxY = Math.max(y0, y1);
        this.f_82293_ = this.maxZ = Math.max(z0, z1);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }

    /** ofSize: a box of these sizes centred on a point. */
    public static AABB m_165882_(Vec3 c, double w, double h, double d) {
        return new AABB(c.f_82479_ - w / 2, c.f_82480_ - h / 2, c.f_82481_ - d / 2, c.f_82479_ + w / 2, c.f_82480_ + h / 2, c.f_82481_ + d / 2);
    }

    public double m_82362_() { return f_82291_ - f_82288_; }
    public double m_82376_() { return f_82292_ - f_82289_; }
    public double m_82385_() { return f_82293_ - f_82290_; }
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }

    public AABB m_82386_(double dx, double dy, double dz) { return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz); }
    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    public AABB m_82400_(double d) { return m_82377_(d, d, d); }
    public AABB m_82406_(double d) { return m_82400_(-d); }
    /** expandTowards: stretch the box along a motion, on the side it points to. */
    public AABB m_82363_(double x, double y, double z) {
        return new AABB(x < 0 ? f_82288_ + x : f_82288_, y < 0 ? f_82289_ + y : f_82289_, z < 0 ? f_82290_ + z : f_82290_,
                x > 0 ? f_82291_ + x : f_82291_, y > 0 ? f_82292_ + y : f_82292_, z > 0 ? f_82293_ + z : f_82293_);
    }
    public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** minmax: the smallest box holding both. */
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }

    public boolean m_82314_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return f_82288_ < x1 && f_82291_ > x0 && f_82289_ < y1 && f_82292_ > y0 && f_82290_ < z1 && f_82293_ > z0;
    }
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); }
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }
    public boolean m_82390_(Vec3 v) { return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** clip: where the segment from a to b first enters the box. */
    public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) {
        double[] lo = {f_82288_, f_82289_, f_82290_}, hi = {f_82291_, f_82292_, f_82293_};
        double[] p = {a.f_82479_, a.f_82480_, a.f_82481_}, d = {b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_};
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (p[i] < lo[i] || p[i] > hi[i]) return Optional.empty();
            } else {
                double u = (lo[i] - p[i]) / d[i], v = (hi[i] - p[i]) / d[i];
                t0 = Math.max(t0, Math.min(u, v));
                t1 = Math.min(t1, Math.max(u, v));
                if (t0 > t1) return Optional.empty();
            }
        }
        if (m_82390_(a) && t0 == 0) return Optional.empty();
        return Optional.of(new Vec3(p[0] + d[0] * t0, p[1] + d[1] * t0, p[2] + d[2] * t0));
    }

    public double getXsize() { return m_82362_(); }
    public double getYsize() { return m_82376_(); }
    public double getZsize() { return m_82385_(); }
    public Vec3 getCenter() { return m_82399_(); }
    public AABB move(double dx, double dy, double dz) { return m_82386_(dx, dy, dz); }
    public AABB move(Vec3 v) { return m_82383_(v); }
    public AABB inflate(double d) { return m_82400_(d); }
    public AABB inflate(double x, double y, double z) { return m_82377_(x, y, z); }
    public AABB deflate(double d) { return m_82406_(d); }
    public AABB expandTowards(double x, double y, double z) { return m_82363_(x, y, z); }
    public AABB expandTowards(Vec3 v) { return m_82369_(v); }
    public boolean intersects(AABB o) { return m_82381_(o); }

    @Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
