// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter (host interface; not the real source).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something that answers block states and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** clip: the first block whose shape the segment from the context's start to its end enters (cells walked in order). */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, v = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        int[] cell = new int[3], step = new int[3];
        double[] tNext = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(o[a]);
            step[a] = v[a] > 0 ? 1 : v[a] < 0 ? -1 : 0;
            tDelta[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1 / v[a]);
            tNext[a] = step[a] == 0 ? Double.MAX_VALUE
                : ((step[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a]) * tDelta[a]);
        }
        // The walk gives up after 4096 cells and reports a miss, where the game's clip walks on to
        // the end.
        for (int n = 0; n < 4096; n++) {
            BlockPos at = new BlockPos(cell[0], cell[1], cell[2]);
            // Only the block shape is tested; the game's clip also tests the fluid shape when the
            // context asks for fluids and keeps the nearer hit.
            BlockHitResult hit = hitIn(context.m_45688_(m_8055_(at), this, at), at, from, to);
            if (hit != null) return hit;
            int a = tNext[0] < tNext[1] ? (tNext[0] < tNext[2] ? 0 : 2) : (tNext[1] < tNext[2] ? 1 : 2);
            if (tNext[a] > 1) break;
            cell[a] += step[a];
            tNext[a] += tDelta[a];
        }
        Direction miss = Math.abs(v[0]) >= Math.abs(v[1]) && Math.abs(v[0]) >= Math.abs(v[2]) ? (v[0] > 0 ? Direction.EAST : Direction.WEST)
            : Math.abs(v[1]) >= Math.abs(v[2]) ? (v[1] > 0 ? Direction.UP : Direction.DOWN) : (v[2] > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.m_82426_(to, miss, BlockPos.m_274446_(to));
    }

    private static BlockHitResult hitIn(VoxelShape shape, BlockPos at, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB box : shape.m_83299_()) {
            AABB b = box.m_82386_(at.m_123341_(), at.m_123342_(), at.m_123343_());
            double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_};
            double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, v = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
            double tMin = 0, tMax = 1;
            int axis = -1;
            boolean ok = true;
            for (int a = 0; a < 3 && ok; a++) {
                if (Math.abs(v[a]) < 1e-12) { ok = o[a] >= lo[a] && o[a] <= hi[a]; continue; }
                double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tMin) { tMin = t1; axis = a; }
                tMax = Math.min(tMax, t2);
                ok = tMin <= tMax;
            }
            if (!ok || tMin >= bestT) continue;
            bestT = tMin;
            Vec3 hit = new Vec3(o[0] + v[0] * tMin, o[1] + v[1] * tMin, o[2] + v[2] * tMin);
            // A ray starting inside gets UP here; the game gives the face opposite the ray's main
            // direction.
            Direction face = axis < 0 ? Direction.UP : switch (axis) {
                case 0 -> v[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> v[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> v[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
            best = new BlockHitResult(hit, face, at, axis < 0);
        }
        return best;
    }
}
