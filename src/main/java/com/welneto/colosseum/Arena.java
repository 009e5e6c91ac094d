/*
 * Works out the ground area a colosseum stone governs and picks standing spots inside it. find
 * tries three sources in turn: a rectangle authored on the controller, then a breadth-first flood
 * from each horizontal neighbour of the stone that stops at fences, walls, bars and the tests in
 * blocks, and finally a plain square ahead of the stone. Every arena is a set of packed (x, z)
 * keys over one floor height, with a bounding box computed once in the constructor. The spot
 * finders (middle, line, farthestFrom, spacedSpot, randomSpot) share roomy and standAt, and most
 * of them fall back to randomSpot when nothing qualifies.
 */
package com.welneto.colosseum;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a stone's arena. An empty arena is a flat floor grown outward without
 * crossing anything tall enough to be a wall; a built arena is authored on the
 * controller and its geometry holds no matter what is placed inside it.
 */
public final class Arena {
    public final BlockPos stone;
    public final int floorY;
    /**
     * True only for the square fallback; flooded and authored arenas pass false.
     */
    public final boolean open;
    public final boolean authored;
    /**
     * Vertical band used by contains; for non-authored arenas it is floorY - BELOW to floorY +
     * ABOVE, so a floor at 64 spans 61 to 72.
     */
    private final int minY;
    private final int maxY;
    /**
     * Assigned only by configured, after construction, so it is null unless authored is true.
     */
    private Direction authoredFacing;
    /**
     * Keys built by key(x, z); one entry per floor column in the arena.
     */
    private final Set<Long> cells;
    /**
     * Bounding box of cells, inclusive on both ends; width() and depth() derive from it.
     */
    public final int minX;
    public final int maxX;
    public final int minZ;
    public final int maxZ;

    /**
     * Smallest flood accepted as an enclosure; fewer cells and flood returns null.
     */
    public static final int MIN_CELLS = 36;
    /**
     * Farthest a flooded cell's neighbour may be from the stone on either axis; also squared to
     * cap the flood at 5184 cells.
     */
    public static final int MAX_SPAN = 72;
    private static final int BELOW = 3;
    private static final int ABOVE = 8;

    private Arena(BlockPos stone, int floorY, Set<Long> cells, boolean open) {
        this(stone, floorY, cells, open, false, floorY - BELOW, floorY + ABOVE);
    }

    private Arena(BlockPos stone, int floorY, Set<Long> cells, boolean open, boolean authored, int minY, int maxY) {
        this.authored = authored;
        this.minY = minY;
        this.maxY = maxY;
        this.stone = stone.m_7949_();
        this.floorY = floorY;
        this.cells = cells;
        this.open = open;
        // Starting at the extreme values lets the first cell set all four bounds; with an empty
        // set they would stay at those extremes.
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (long c : cells) {
            int x = cellX(c), z = cellZ(c);
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            z0 = Math.min(z0, z);
            z1 = Math.max(z1, z);
        }
        minX = x0;
        maxX = x1;
        minZ = z0;
        maxZ = z1;
    }

    /** The arena for a stone: an authored rectangle if one is set, otherwise
     * the smallest fenced area grown from one of its sides, otherwise a plain
     * square in front of it. */
    @Nullable
    public static Arena find(Level level, BlockPos stone) {
        // Anything other than a stone block at this position yields no arena at all, before the
        // controller is consulted.
        if (!(level.m_8055_(stone).m_60734_() instanceof ColosseumStoneBlock)) {
            return null;
        }
        if (level.m_7702_(stone) instanceof ColosseumStoneEntity controller) {
            Arena fixed = configured(level, stone, controller.authoredBounds());
            if (fixed != null) {
                return fixed;
            }
        }
        Arena best = null;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Arena a = flood(level, stone, stone.m_121945_(d));
            // several sides may flood into enclosed areas; keep the one with the
            // smallest bounding box
            if (a != null && (best == null || a.width() * a.depth() < best.width() * best.depth())) {
                best = a;
            }
        }
        // Ties keep the first side checked, because the comparison is strict.
        return best != null ? best : square(level, stone);
    }

    /** The authored rectangle stored on the controller, laid out relative to
     * the stone's facing; null if the stored bounds are out of range. */
    @Nullable
    public static Arena configured(Level level, BlockPos stone, CompoundTag tag) {
        int size = tag.m_128451_("size");
        // Only these three sizes are accepted, so an unset or unrecognised size disables the
        // authored rectangle and find falls through to flooding.
        if (size != 32 && size != 48 && size != 64) return null;
        int forward = tag.m_128451_("forward");
        int across = tag.m_128451_("across");
        int floor = tag.m_128451_("floor");
        int low = tag.m_128451_("min_y");
        int high = tag.m_128451_("max_y");
        // All offsets are relative to the stone; the floor must lie between low and high, with
        // high at least two above the floor.
        if (Math.abs(forward) > 64 || Math.abs(across) > 64 || Math.abs(floor) > 32
                || low < -32 || high > 64 || low > floor || high < floor + 2) {
            return null;
        }
        BlockState state = level.m_8055_(stone);
        if (!(state.m_60734_() instanceof ColosseumStoneBlock)) return null;
        Direction f = state.m_61143_(ColosseumStoneBlock.FACING);
        Direction side = f.m_122427_();
        Set<Long> cells = new HashSet<>();
        // a runs along the facing and b along side; for size 32, forward 1, across -16, that gives
        // 32 rows starting one block ahead, spanning -16 to 15 across.
        for (int a = forward; a < forward + size; a++) {
            for (int b = across; b < across + size; b++) {
                cells.add(key(stone.m_123341_() + f.m_122429_() * a + side.m_122429_() * b,
                        stone.m_123343_() + f.m_122431_() * a + side.m_122431_() * b));
            }
        }
        Arena result = new Arena(stone, stone.m_123342_() + floor, cells, false, true,
                stone.m_123342_() + low, stone.m_123342_() + high);
        result.authoredFacing = f;
        return result;
    }

    /** No fence to follow: a square of the stone's size straight ahead of it. */
    @Nullable
    public static Arena square(Level level, BlockPos stone) {
        BlockState s = level.m_8055_(stone);
        if (!(s.m_60734_() instanceof ColosseumStoneBlock)) {
            return null;
        }
        int size = ColosseumStoneBlock.size(s);
        Direction f = s.m_61143_(ColosseumStoneBlock.FACING);
        Direction side = f.m_122427_();
        Set<Long> cells = new HashSet<>();
        // along starts at 1, so the stone's own column is excluded; across covers -size/2 to
        // size/2 - 1, so size 8 gives 8 by 8 = 64 cells, and an odd size 9 still gives only 8
        // across.
        for (int along = 1; along <= size; along++) {
            for (int across = -size / 2; across < size / 2; across++) {
                cells.add(key(
                        stone.m_123341_() + f.m_122429_() * along + side.m_122429_() * across,
                        stone.m_123343_() + f.m_122431_() * along + side.m_122431_() * across));
            }
        }
        return new Arena(stone, stone.m_123342_(), cells, true);
    }

    /** Points on the arena's outer edge, at ground level; particles mark these. */
    public List<Vec3> border(Level level) {
        List<Vec3> out = new ArrayList<>();
        // Each side of a cell whose neighbour is outside the arena contributes one point, so a
        // corner cell contributes two.
        for (long c : cells) {
            int x = cellX(c), z = cellZ(c);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (cells.contains(key(x + d.m_122429_(), z + d.m_122431_()))) {
                    continue;
                }
                int y = floorY;
                // The heightmap top is used only when this check passes and the top lies within
                // the arena's band; otherwise the point stays at floorY.
                if (level.m_7232_(x >> 4, z >> 4)) {
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    if (top >= floorY - BELOW && top <= floorY + ABOVE) {
                        y = top;
                    }
                }
                // Offsetting half a block toward d places the point on the shared edge of the two
                // columns, lifted 0.2 above the chosen height.
                out.add(new Vec3(x + 0.5 + d.m_122429_() * 0.5, y + 0.2, z + 0.5 + d.m_122431_() * 0.5));
            }
        }
        return out;
    }

    public Vec3 middle(Level level) {
        // Cells cover [minX, maxX + 1), so the centre adds one; minX 0 and maxX 9 give 5.0.
        double cx = (minX + maxX + 1) / 2.0;
        double cz = (minZ + maxZ + 1) / 2.0;
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (long c : cells) {
            int x = cellX(c), z = cellZ(c);
            double d = (x + 0.5 - cx) * (x + 0.5 - cx) + (z + 0.5 - cz) * (z + 0.5 - cz);
            // roomy is checked before the costlier standAt; only a strictly closer, standable cell
            // replaces the current best.
            if (d < bestD && roomy(x, z)) {
                Vec3 v = standAt(level, x, z);
                if (v != null) {
                    bestD = d;
                    best = v;
                }
            }
        }
        return best != null ? best : randomSpot(level, RandomSource.m_216327_());
    }

    /** Flood the ground one block outside the stone; the surface only counts
     * as enclosed if it is fenced in within MAX_SPAN of the stone and every
     * chunk it touches is loaded. */
    @Nullable
    private static Arena flood(Level level, BlockPos stone, BlockPos start) {
        int y = stone.m_123342_();
        // A blocked start means this side of the stone faces a wall or fence, not an enclosure.
        if (blocks(level, start)) {
            return null;
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        seen.add(key(start.m_123341_(), start.m_123343_()));
        queue.add(new long[] { start.m_123341_(), start.m_123343_() });
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only a change of chunk triggers the check below, so consecutive cells in the same chunk
        // skip it.
        int lastCx = start.m_123341_() >> 4;
        int lastCz = start.m_123343_() >> 4;
        while (!queue.isEmpty()) {
            long[] c = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int x = (int) c[0] + d.m_122429_();
                int z = (int) c[1] + d.m_122431_();
                // This runs before the blocked test, so an open cell at distance 72 makes its
                // neighbour at 73 abort the whole flood; open floor must stay within 71 blocks and
                // its fence within 72.
                if (Math.abs(x - stone.m_123341_()) > MAX_SPAN || Math.abs(z - stone.m_123343_()) > MAX_SPAN) {
                    return null; // spread too far to be an enclosed room
                }
                long k = key(x, z);
                if (seen.contains(k)) {
                    continue;
                }
                if ((x >> 4) != lastCx || (z >> 4) != lastCz) {
                    lastCx = x >> 4;
                    lastCz = z >> 4;
                    if (!level.m_7232_(lastCx, lastCz)) {
                        return null;
                    }
                }
                pos.m_122178_(x, y, z);
                // Blocked positions are never added to seen, so they can be examined again from
                // another side; they are never part of the arena.
                if (blocks(level, pos)) {
                    continue;
                }
                seen.add(k);
                // A hard cap beside the span check, counting the start cell.
                if (seen.size() > MAX_SPAN * MAX_SPAN) {
                    return null;
                }
                queue.add(new long[] { x, z });
            }
        }
        // Every cell is tested at the stone's own Y, which becomes the arena's floor.
        return seen.size() >= MIN_CELLS ? new Arena(stone, y, seen, false) : null;
    }

    private static boolean blocks(Level level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        // fences are 1.5 tall and block the player, so the flood must stop at them
        return s.m_60734_() instanceof FenceBlock
                || s.m_60734_() instanceof FenceGateBlock
                || s.m_60734_() instanceof WallBlock
                || s.m_60734_() instanceof IronBarsBlock
                || s.m_60734_() instanceof ColosseumStoneBlock
                || (s.m_280555_() && s.m_60838_(level, pos));
    }

    /** The direction from the stone into the arena, for placing rows. */
    @Nullable
    public Direction inward() {
        if (authored) {
            return authoredFacing; // the stone's facing
        }
        // For flooded arenas the start neighbour is a cell; for the square only the facing
        // neighbour is, since along starts at 1.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (cells.contains(key(stone.m_123341_() + d.m_122429_(), stone.m_123343_() + d.m_122431_()))) {
                return d;
            }
        }
        return null;
    }

    /** A row across the square, `near` the front wall or `far` from it. */
    public List<Vec3> line(Level level, boolean near, int count) {
        List<Vec3> out = new ArrayList<>();
        Direction in = inward();
        // No neighbouring cell means no row direction, so each spot is random instead.
        if (in == null) {
            for (int i = 0; i < count; i++) {
                out.add(randomSpot(level, RandomSource.m_216327_()));
            }
            return out;
        }
        if (authored) {
            Direction across = in.m_122427_();
            double cx = (minX + maxX + 1) / 2.0;
            double cz = (minZ + maxZ + 1) / 2.0;
            // Rows sit max(3, half - 12) from the centre, on the negative inward side when near;
            // size 32 gives 4 and size 64 gives 20.
            double half = Math.min(width(), depth()) / 2.0;
            double row = (near ? -1 : 1) * Math.max(3.0, half - 12.0);
            for (int i = 0; i < count; i++) {
                // Spots are 3 apart and centred on the row: count 4 gives offsets -4.5, -1.5, 1.5
                // and 4.5.
                double off = (i - (count - 1) / 2.0) * 3.0;
                out.add(nearestStand(level,
                        (int) Math.floor(cx + in.m_122429_() * row + across.m_122429_() * off),
                        (int) Math.floor(cz + in.m_122431_() * row + across.m_122431_() * off)));
            }
            return out;
        }
        int depth = 0;
        // Counts the unbroken run of cells straight in from the stone; depth 10 puts the near row
        // at 3 and the far row at 8.
        while (cells.contains(key(stone.m_123341_() + in.m_122429_() * (depth + 1),
                stone.m_123343_() + in.m_122431_() * (depth + 1)))) {
            depth++;
        }
        int row = near ? Math.min(3, depth) : Math.max(1, depth - 2);
        Direction across = in.m_122427_();
        for (int i = 0; i < count; i++) {
            // Math.round rounds halves upward, so count 4 gives -4, -1, 2 and 5 rather than a
            // symmetric row.
            int off = (int) Math.round((i - (count - 1) / 2.0) * 3.0);
            int x = stone.m_123341_() + in.m_122429_() * row + across.m_122429_() * off;
            int z = stone.m_123343_() + in.m_122431_() * row + across.m_122431_() * off;
            out.add(nearestStand(level, x, z));
        }
        return out;
    }

    /** The nearest genuinely standable floor cell around a requested lane. */
    private Vec3 nearestStand(Level level, int x, int z) {
        // Searches square rings of radius 0 to 6 around the lane; the ring test below skips the
        // interior already searched, and the first roomy standable cell wins.
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || !roomy(x + dx, z + dz)) continue;
                    Vec3 v = standAt(level, x + dx, z + dz);
                    if (v != null) return v;
                }
            }
        }
        return randomSpot(level, RandomSource.m_216327_());
    }

    public boolean contains(Vec3 p) {
        int x = (int) Math.floor(p.f_82479_);
        int z = (int) Math.floor(p.f_82481_);
        // The Y check uses minY and maxY, not floorY, so a point counts anywhere within the band.
        return cells.contains(key(x, z)) && p.f_82480_ >= minY && p.f_82480_ <= maxY;
    }

    /**
     * Bounding-box sizes, so an irregular flooded area can have width() * depth() larger than
     * area().
     */
    public int width() { return maxX - minX + 1; }
    public int depth() { return maxZ - minZ + 1; }

    /** How many blocks the arena is across the ground. */
    public int area() { return cells.size(); }

    /** The farthest roomy standable spot from `from`. */
    public Vec3 farthestFrom(Level level, Vec3 from) {
        double best = -1;
        Vec3 out = null;
        for (long c : cells) {
            int x = cellX(c), z = cellZ(c);
            if (!roomy(x, z)) continue;
            double d = (x + 0.5 - from.f_82479_) * (x + 0.5 - from.f_82479_)
                    + (z + 0.5 - from.f_82481_) * (z + 0.5 - from.f_82481_);
            // Only a strictly larger distance replaces the best, and only when standAt finds a
            // foothold there.
            if (d > best) {
                Vec3 v = standAt(level, x, z);
                if (v != null) {
                    best = d;
                    out = v;
                }
            }
        }
        return out != null ? out : randomSpot(level, RandomSource.m_216327_());
    }

    /** Nearest roomy floor spot to preferred while avoiding players and mobs. */
    @Nullable
    public Vec3 spacedSpot(Level level, Vec3 preferred, List<Vec3> players, List<Vec3> occupied, double playerGap) {
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (long c : cells) {
            int x = cellX(c), z = cellZ(c);
            // Distances are measured from the cell centre horizontally, so the Y of players and
            // occupants does not matter.
            Vec3 flatBase = new Vec3(x + 0.5, floorY, z + 0.5);
            if (players.stream().anyMatch(p -> horizontalSquared(flatBase, p) < playerGap * playerGap)) continue;
            // Occupants keep a fixed 3-block gap (9.0 squared) while players use playerGap.
            if (occupied.stream().anyMatch(p -> horizontalSquared(flatBase, p) < 9.0)) continue;
            double score = horizontalSquared(flatBase, preferred);
            // The cheap score comparison comes before roomy and standAt; unlike the other finders,
            // null is returned when no cell passes.
            if (score >= bestScore || !roomy(x, z)) continue;
            Vec3 spot = standAt(level, x, z);
            if (spot != null) { best = spot; bestScore = score; }
        }
        return best;
    }

    private static double horizontalSquared(Vec3 a, Vec3 b) {
        double x = a.f_82479_ - b.f_82479_, z = a.f_82481_ - b.f_82481_;
        return x * x + z * z;
    }

    public Vec3 randomSpot(Level level, RandomSource random) {
        List<Long> all = new ArrayList<>(cells);
        // Up to 40 draws, which may repeat the same cell.
        for (int i = 0; i < 40 && !all.isEmpty(); i++) {
            long c = all.get(random.m_188503_(all.size()));
            if (roomy(cellX(c), cellZ(c))) {
                Vec3 v = standAt(level, cellX(c), cellZ(c));
                if (v != null) {
                    return v;
                }
            }
        }
        // The fallback spot is not checked for roomy or standAt; with no cells it uses the stone's
        // own column at floorY.
        long c = all.isEmpty() ? key(stone.m_123341_(), stone.m_123343_()) : all.get(0);
        return new Vec3(cellX(c) + 0.5, floorY, cellZ(c) + 0.5);
    }

    /** The cell and all eight neighbours are arena too, keeping spots off the
     * edge of the arena. */
    private boolean roomy(int x, int z) {
        // Checks the full 3 by 3 block, the centre included.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!cells.contains(key(x + dx, z + dz))) return false;
            }
        }
        return true;
    }

    @Nullable
    private Vec3 standAt(Level level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return null;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans from floorY + 2 down to floorY - 3, so the highest qualifying height wins; the
        // result is the feet position, with the block below passing m_280555_ and the two blocks
        // from the feet up failing it.
        for (int dy = 2; dy >= -3; dy--) {
            p.m_122178_(x, floorY + dy, z);
            BlockState below = level.m_8055_(p.m_7495_());
            if (below.m_280555_() && !level.m_8055_(p).m_280555_()
                    && !level.m_8055_(p.m_7494_()).m_280555_()) {
                return new Vec3(x + 0.5, p.m_123342_(), z + 0.5);
            }
        }
        return null;
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the masked low 32, so the XOR never mixes them; x -1, z 2
        // gives 0xFFFFFFFF00000002.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    private static int cellX(long k) {
        // The arithmetic shift restores negative x values.
        return (int) (k >> 32);
    }

    private static int cellZ(long k) {
        // Truncation keeps the low 32 bits, recovering z including its sign.
        return (int) k;
    }
}
