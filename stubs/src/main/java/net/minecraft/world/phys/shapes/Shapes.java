// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (host class; not the real source).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape m_83040_() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }
    /**
     * Bounds with a min above or equal to its max give the empty shape in this stub, while
     * Minecraft's box throws IllegalArgumentException when a min exceeds its max.
     */
    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return x0 < x1 && y0 < y1 && z0 < z1 ? new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1))) : EMPTY;
    }
    public static VoxelShape m_83064_(AABB box) { return m_83048_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_); }
    public static VoxelShape create(AABB box) { return m_83064_(box); }

    /** or: the union of shapes. */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        if (a.m_83281_()) return b;
        if (b.m_83281_()) return a;
        // The boxes are just concatenated, overlaps kept, while Minecraft merges both shapes into
        // one voxel shape.
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }
    public static VoxelShape m_83124_(VoxelShape a, VoxelShape... more) {
        for (VoxelShape s : more) a = m_83110_(a, s);
        return a;
    }

    /**
     * collide: how far a box may move along one axis (at most `move`) before it touches one of the
     * shapes; only boxes overlapping it on the two other axes can stop it.
     */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double move) {
        final double eps = 1.0E-7;
        for (VoxelShape s : shapes) {
            for (AABB o : s.boxes) {
                if (Math.abs(move) < eps) return 0.0;
                boolean overlap = switch (axis) {
                    case X -> o.f_82292_ - eps > box.f_82289_ && o.f_82289_ + eps < box.f_82292_ && o.f_82293_ - eps > box.f_82290_ && o.f_82290_ + eps < box.f_82293_;
                    case Y -> o.f_82291_ - eps > box.f_82288_ && o.f_82288_ + eps < box.f_82291_ && o.f_82293_ - eps > box.f_82290_ && o.f_82290_ + eps < box.f_82293_;
                    case Z -> o.f_82291_ - eps > box.f_82288_ && o.f_82288_ + eps < box.f_82291_ && o.f_82292_ - eps > box.f_82289_ && o.f_82289_ + eps < box.f_82292_;
                };
                if (!overlap) continue;
                double bMin = axis.m_6150_(box.f_82288_, box.f_82289_, box.f_82290_), bMax = axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_);
                double oMin = axis.m_6150_(o.f_82288_, o.f_82289_, o.f_82290_), oMax = axis.m_6150_(o.f_82291_, o.f_82292_, o.f_82293_);
                if (move > 0 && oMin >= bMax - eps) move = Math.min(move, oMin - bMax);
                else if (move < 0 && oMax <= bMin + eps) move = Math.max(move, oMax - bMin);
            }
        }
        return move;
    }

    public interface DoubleLineConsumer {
        void m_83161_(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
