/*
 * Builds ground fill for a footprint once, then writes it into the world piece by piece. The
 * constructor keeps the lowest footing in each X/Z column and flood-fills outward from a grid
 * corner to find shoulder cells within the shoulder radius, giving each a distance and a weight.
 * `shared` reuses a built instance for an identical layout. `place` picks the stored columns that
 * fall in a writable box, rotates them to world coordinates, and fills downward up to `depth`
 * blocks. It then dresses the top of outer shoulder columns depending on biome and a noise value.
 * The remaining queries expose the circle and the rectangle the geometry was built from.
 */
package com.welneto.colosseum;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Ground fill beneath a colosseum footprint.
 *
 * <p>The footprint columns are filled down from their lowest footing, and a
 * circular shoulder around them is graded towards the natural terrain.
 * Columns are indexed by X and Z so placement only visits the columns inside
 * the writable box.</p>
 */
public final class TerrainFoundation {
    /**
     * Values are weak references, so a cached instance can be collected once no caller holds it;
     * all access is synchronized on this map.
     */
    private static final Map<ShapeKey, WeakReference<TerrainFoundation>> SHARED = new WeakHashMap<>();
    /**
     * When the cap is reached, the first key the iterator yields is evicted before a new entry is
     * added.
     */
    private static final int SHARED_LIMIT = 256;
    /**
     * Holds the cache key strongly, so the weak-keyed map entry stays at least as long as this
     * instance is reachable.
     */
    private final ShapeKey sharedKey;
    private final List<Column> columns;
    private final List<BlockPos> bankColumns;
    /**
     * Columns grouped by X, with each group sorted by Z, so that `columnsIn` can do range lookups.
     */
    private final NavigableMap<Integer, List<Column>> columnsByX;
    private final Optional<BlockPos> entrance;
    /**
     * `approach` tests side values 1, 2 and 3 specifically; any other value selects its default
     * strip.
     */
    private final int entranceSide;
    /**
     * Grid padding beyond the footprint bounds; it also limits how far out rocks may be placed.
     */
    private final int margin;
    private final double surveyCentreX;
    private final double surveyCentreZ;
    private final double surveyRadius;
    private final double innerRadius;
    private final double shoulder;
    private final int coreMinX;
    private final int coreMaxX;
    private final int coreMinZ;
    private final int coreMaxZ;

    /**
     * Value key over the layout; the hash is computed once because it walks the whole column list.
     */
    private static final class ShapeKey {
        final List<BlockPos> columns;
        final Optional<BlockPos> entrance;
        final int side;
        final int hash;

        ShapeKey(List<BlockPos> columns, Optional<BlockPos> entrance, int side) {
            this.columns = columns.stream().map(BlockPos::m_7949_).toList();
            this.entrance = entrance.map(BlockPos::m_7949_);
            this.side = side;
            this.hash = Objects.hash(this.columns, this.entrance, side);
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            return other instanceof ShapeKey key && side == key.side
                && columns.equals(key.columns) && entrance.equals(key.entrance);
        }
    }

    /** Returns a cached foundation for identical footing layouts, creating one if needed. */
    public static TerrainFoundation shared(List<BlockPos> columns, Optional<BlockPos> entrance, int side) {
        ShapeKey key = new ShapeKey(columns, entrance, side);
        synchronized (SHARED) {
            WeakReference<TerrainFoundation> reference = SHARED.get(key);
            TerrainFoundation found = reference == null ? null : reference.get();
            if (found != null) return found;
        }
        // Building happens outside the lock so the flood fill does not block other callers; if two
        // threads race, the second check returns whichever instance was stored first.
        TerrainFoundation created = new TerrainFoundation(key.columns, key.entrance, key.side, key);
        synchronized (SHARED) {
            WeakReference<TerrainFoundation> reference = SHARED.get(key);
            TerrainFoundation found = reference == null ? null : reference.get();
            if (found != null) return found;
            // A cleared entry for this key is dropped first, so it does not count against the
            // limit.
            SHARED.remove(key);
            if (SHARED.size() >= SHARED_LIMIT) {
                Iterator<ShapeKey> iterator = SHARED.keySet().iterator();
                if (iterator.hasNext()) { iterator.next(); iterator.remove(); }
            }
            SHARED.put(key, new WeakReference<>(created));
            return created;
        }
    }

    /** Template-space column; distance 0 marks a footing column, larger values lie on the shoulder. */
    private record Column(BlockPos position, int distance, double bankWeight) {}

    public TerrainFoundation(List<BlockPos> footings) {
        this(footings, Optional.empty(), 0);
    }

    public TerrainFoundation(List<BlockPos> footings, Optional<BlockPos> entrance, int entranceSide) {
        this(footings, entrance, entranceSide, null);
    }

    private TerrainFoundation(List<BlockPos> footings, Optional<BlockPos> entrance, int entranceSide,
                              ShapeKey sharedKey) {
        this.sharedKey = sharedKey;
        this.entrance = entrance;
        this.entranceSide = entranceSide;
        // When two footings share a column, the merge keeps the lower one: footings at y 64 and 61
        // keep 61.
        Map<Long, BlockPos> core = new HashMap<>();
        for (BlockPos p : footings) {
            core.merge(key(p.m_123341_(), p.m_123343_()), p,
                (a, b) -> a.m_123342_() < b.m_123342_() ? a : b);
        }
        // An empty footing list gives all-zero bounds, a zero inner radius and an 8-block
        // shoulder.
        int minX = core.values().stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
        int maxX = core.values().stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
        int minZ = core.values().stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
        int maxZ = core.values().stream().mapToInt(Vec3i::m_123343_).max().orElse(0);
        double centreX = (minX + maxX) / 2.0;
        double centreZ = (minZ + maxZ) / 2.0;

        // Distance from the bounding-box centre to the farthest footing.
        innerRadius = core.values().stream()
            .mapToDouble(p -> Math.hypot(p.m_123341_() - centreX, p.m_123343_() - centreZ))
            .max().orElse(0);
        // A 70×40 footprint reaches 64 on one axis, so it gets a 12-block shoulder; a 50×40
        // footprint gets 8.
        shoulder = Math.max(maxX - minX, maxZ - minZ) >= 64 ? 12.0 : 8.0;
        coreMinX = minX; coreMaxX = maxX; coreMinZ = minZ; coreMaxZ = maxZ;
        double outerRadius = innerRadius + shoulder;
        surveyCentreX = centreX;
        surveyCentreZ = centreZ;
        surveyRadius = outerRadius;

        // The grid reaches one cell past the shoulder radius on the narrower axis.
        margin = (int) Math.ceil(outerRadius - Math.min((maxX - minX) / 2.0, (maxZ - minZ) / 2.0)) + 1;

        // Flood fill from the grid corner: cells enclosed by the footprint are not reached.
        Set<Long> outside = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The fill spreads to the four horizontal neighbours and is stopped by footing cells, so
        // holes enclosed by footings get no shoulder columns.
        queue.add(new BlockPos(minX - margin, 0, minZ - margin));
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            long k = key(p.m_123341_(), p.m_123343_());
            // Out-of-grid cells, footing cells and already-visited cells are all rejected here;
            // `outside.add` returns false on a revisit.
            if (p.m_123341_() < minX - margin || p.m_123341_() > maxX + margin
                || p.m_123343_() < minZ - margin || p.m_123343_() > maxZ + margin
                || core.containsKey(k) || !outside.add(k)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) queue.add(p.m_121945_(d));
        }

        // Shoulder grade sits one below the entrance, or one below the lowest footing.
        int core_floor = core.values().stream().mapToInt(Vec3i::m_123342_).min().orElse(0);
        // An entrance at y 70 gives grade 69; with no entrance and a lowest footing at 64, the
        // grade is 63.
        int grade = entrance.map(p -> p.m_123342_() - 1).orElse(core_floor - 1);
        ArrayList<Column> result = new ArrayList<>();
        core.values().stream()
            .sorted(Comparator.comparingInt(Vec3i::m_123341_).thenComparingInt(Vec3i::m_123343_))
            .forEach(p -> result.add(new Column(p.m_7495_(), 0, 1.0)));
        // Sorting the packed keys gives a deterministic column order, independent of HashSet
        // iteration.
        outside.stream().sorted().forEach(k -> {
            // Unpacks `key`: the high 32 bits are X, and the int cast keeps the low 32 bits as Z.
            int x = (int) (k >> 32), z = (int) k.longValue();
            double radius = Math.hypot(x - centreX, z - centreZ);
            if (radius > outerRadius) return;
            // With inner radius 25 and shoulder 8, a cell at radius 29 gets t = 0.5, weight 0.5
            // and distance ceil(4) = 4. A cell outside the footprint but inside the inner radius
            // gets weight 1 and distance 1.
            double t = Math.max(0.0, Math.min(1.0, (radius - innerRadius) / shoulder));
            double weight = 1.0 - t;
            int distance = Math.max(1, (int) Math.ceil(radius - innerRadius));
            result.add(new Column(new BlockPos(x, grade, z), distance, weight));
        });
        columns = List.copyOf(result);
        // Shoulder columns only; weight reaches 0 only at exactly the outer radius.
        bankColumns = columns.stream().filter(c -> c.distance > 0 && c.bankWeight > 0.0)
            .map(Column::position).toList();
        columnsByX = indexColumns(columns);
    }

    public int margin() { return margin; }
    public List<BlockPos> bankColumns() { return bankColumns; }

    /** True within eight blocks beyond the survey radius, provided there is a margin. */
    public boolean protectsSurfaceAt(int x, int z) {
        return margin > 0 && Math.hypot(x - surveyCentreX, z - surveyCentreZ) <= surveyRadius + 8.0;
    }
    public boolean containsSurveyPoint(int x, int z) {
        return Math.hypot(x - surveyCentreX, z - surveyCentreZ) <= surveyRadius;
    }
    public boolean containsCorePoint(int x, int z) {
        return x >= coreMinX && x <= coreMaxX && z >= coreMinZ && z <= coreMaxZ;
    }
    /**
     * Example: grade 70, natural 62 and weight 0.5 give 62 + round(8 × 0.5) = 66. When natural
     * ground is above grade, it is returned unchanged.
     */
    public int blendedHeight(int x, int z, int grade, int naturalY) {
        double radius = Math.hypot(x - surveyCentreX, z - surveyCentreZ);
        double weight = 1.0 - Math.max(0.0, Math.min(1.0,
            (radius - innerRadius) / Math.max(1.0, shoulder)));
        return naturalY + (int) Math.round(Math.max(0, grade - naturalY) * weight);
    }

    private static NavigableMap<Integer, List<Column>> indexColumns(List<Column> columns) {
        TreeMap<Integer, List<Column>> byX = new TreeMap<>();
        for (Column column : columns) {
            byX.computeIfAbsent(column.position.m_123341_(), ignored -> new ArrayList<>()).add(column);
        }
        byX.replaceAll((ignored, rows) -> rows.stream()
            .sorted(Comparator.comparingInt(c -> c.position.m_123343_())).toList());
        return Collections.unmodifiableNavigableMap(byX);
    }

    /** Columns whose template position falls inside the writable box once rotated into place. */
    private List<Column> columnsIn(BlockPos origin, Rotation rotation, BoundingBox writable) {
        // Quarter turns swap with each other, while the half turn and no turn are their own
        // inverses.
        Rotation inverse = switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
        // Two writable-box corners are moved into template space; min and max are taken afterwards
        // because rotation can swap their order.
        BlockPos a = new BlockPos(writable.m_162395_() - origin.m_123341_(), 0,
            writable.m_162398_() - origin.m_123343_()).m_7954_(inverse);
        BlockPos b = new BlockPos(writable.m_162399_() - origin.m_123341_(), 0,
            writable.m_162401_() - origin.m_123343_()).m_7954_(inverse);
        int minX = Math.min(a.m_123341_(), b.m_123341_()), maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_()), maxZ = Math.max(a.m_123343_(), b.m_123343_());
        ArrayList<Column> selected = new ArrayList<>();
        // A lower-bound binary search finds the first Z ≥ minZ in each sorted row, then the scan
        // stops past maxZ.
        for (List<Column> rows : columnsByX.subMap(minX, true, maxX, true).values()) {
            int lo = 0, hi = rows.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (rows.get(mid).position.m_123343_() < minZ) lo = mid + 1; else hi = mid;
            }
            for (int i = lo; i < rows.size() && rows.get(i).position.m_123343_() <= maxZ; i++) {
                selected.add(rows.get(i));
            }
        }
        return selected;
    }

    /**
     * Z is masked so that a negative Z does not sign-extend into the X half: z = −1 fills only the
     * low 32 bits.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private static int naturalGroundY(WorldGenLevel level, int x, int z) {
        // Starts one below the heightmap value and steps down past blocks in the two tags,
        // BushBlock instances and blocks failing the upward-face test. It returns the world's
        // bottom limit if nothing qualifies.
        int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        while (y > level.m_141937_()) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(p);
            if (!state.m_204336_(BlockTags.f_13035_)
                && !state.m_204336_(BlockTags.f_13106_)
                && !(state.m_60734_() instanceof BushBlock)
                && state.m_60783_(level, p, Direction.UP)) return y;
            y--;
        }
        return y;
    }

    /** Whether the column lies in the strip leading out from the entrance on its side. */
    private boolean approach(BlockPos p) {
        // Each strip is 11 blocks wide (offset within ±5) and runs outward without limit from 2
        // blocks behind the entrance; side 1, for example, accepts x ≥ −2.
        if (entrance.isEmpty()) return false;
        int x = p.m_123341_() - entrance.get().m_123341_();
        int z = p.m_123343_() - entrance.get().m_123343_();
        boolean onSide = switch (entranceSide) {
            case 1 -> x >= -2 && Math.abs(z) <= 5;
            case 2 -> z >= -2 && Math.abs(x) <= 5;
            case 3 -> x <= 2 && Math.abs(z) <= 5;
            default -> z <= 2 && Math.abs(x) <= 5;
        };
        return onSide;
    }

    /**
     * Fills the foundation columns inside the writable box, at most depth blocks
     * down from each column top, and dresses the outer shoulder surface.
     */
    public void place(WorldGenLevel level, BlockPos origin, Rotation rotation, BoundingBox writable, int depth) {
        for (Column c : columnsIn(origin, rotation, writable)) {
            BlockPos top = origin.m_121955_(c.position.m_7954_(rotation));
            // The box test is repeated in world coordinates on the rotated position.
            if (top.m_123341_() < writable.m_162395_() || top.m_123341_() > writable.m_162399_()
                || top.m_123343_() < writable.m_162398_() || top.m_123343_() > writable.m_162401_()) continue;
            BlockPos biomePosition = top;
            Holder<Biome> biome = null;
            boolean dry = false;
            if (c.distance > 0) {
                int naturalY = naturalGroundY(level, top.m_123341_(), top.m_123343_());
                // Shoulder columns are skipped when natural ground is more than `depth` from the
                // grade: with depth 6 and grade 69, only 63 to 75 is accepted.
                if (naturalY > top.m_123342_() + depth || naturalY < top.m_123342_() - depth) continue;
                BlockPos natural = new BlockPos(top.m_123341_(), naturalY, top.m_123343_());
                if (!level.m_6425_(natural.m_7494_()).m_76178_()) continue;
                // Shoulder columns blend from the grade down towards natural ground.
                top = new BlockPos(top.m_123341_(),
                    blendedHeight(c.position.m_123341_(), c.position.m_123343_(), top.m_123342_(), naturalY),
                    top.m_123343_());
            }
            // Writes downward from the top, stopping at the world's bottom limit, outside the box,
            // or at the first block passing the upward-face test.
            for (int d = 0; d < depth; d++) {
                BlockPos p = top.m_6625_(d);
                if (p.m_123342_() <= level.m_141937_() || !writable.m_71051_(p)) break;
                BlockState existing = level.m_8055_(p);
                if (existing.m_60783_(level, p, Direction.UP)) break;
                // Plants and other fragile natural blocks may be overwritten.
                boolean fragileNatural = existing.m_60734_() instanceof BushBlock
                    || existing.m_204336_(BlockTags.f_13035_)
                    || existing.m_60734_() instanceof AmethystClusterBlock
                    || existing.m_60734_() instanceof PointedDripstoneBlock
                    || existing.m_60713_(Blocks.f_152538_) || existing.m_60713_(Blocks.f_152539_)
                    || existing.m_60713_(Blocks.f_152545_) || existing.m_60713_(Blocks.f_152546_)
                    || existing.m_60713_(Blocks.f_152543_) || existing.m_60713_(Blocks.f_152540_);
                // Shoulder columns stop at any fluid, while footing columns continue through fluid
                // cells.
                if (c.distance > 0 && !level.m_6425_(p).m_76178_()) break;
                if (!existing.m_60795_() && !existing.m_247087_() && !fragileNatural
                    && level.m_6425_(p).m_76178_()) break;
                // The biome is looked up once per column, at its rotated position, and only when a
                // block is actually about to be written.
                if (biome == null) {
                    biome = level.m_204166_(biomePosition);
                    dry = biome.m_203565_(Biomes.f_48203_) || biome.m_203656_(BiomeTags.f_207607_);
                }
                Block material;
                // The top layer under an air-like cell gets one block and the next layers, down to
                // d = 2, another; below that, dry biomes use a fixed block, and elsewhere the
                // noise picks between two.
                if (margin != 0 && d == 0 && level.m_8055_(p.m_7494_()).m_60795_()) {
                    material = dry ? Blocks.f_49992_ : Blocks.f_50440_;
                } else if (margin != 0 && d < 3) {
                    material = dry ? Blocks.f_49992_ : Blocks.f_50493_;
                } else if (dry) {
                    material = Blocks.f_50062_;
                } else {
                    double patch = Math.sin(p.m_123341_() * 0.14 + Math.sin(p.m_123343_() * 0.19))
                        + 0.6 * Math.cos(p.m_123343_() * 0.13 + p.m_123342_() * 0.21);
                    // The wave sum peaks near 1.6, so the threshold 0.8 marks the upper part of
                    // its range.
                    material = patch > 0.8 ? Blocks.f_50334_ : Blocks.f_50069_;
                }
                level.m_7731_(p, material.m_49966_(), 2);
            }
            // Surface dressing on the outer shoulder, away from the entrance approach.
            if (c.distance >= 3 && !approach(c.position) && writable.m_71051_(top.m_6630_(2))
                && level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, top.m_123341_(), top.m_123343_()) <= top.m_123342_() + 1) {
                BlockState ground = level.m_8055_(top);
                if ((ground.m_60713_(Blocks.f_50440_) || ground.m_60713_(Blocks.f_50493_)
                    || ground.m_60713_(Blocks.f_50599_) || ground.m_60713_(Blocks.f_49992_))
                    && level.m_8055_(top.m_7494_()).m_60795_()) {
                    if (biome == null) {
                        biome = level.m_204166_(biomePosition);
                        dry = biome.m_203565_(Biomes.f_48203_) || biome.m_203656_(BiomeTags.f_207607_);
                    }
                    // Sparse rocks where the noise peaks, otherwise snow or occasional plants.
                    double patch = Math.sin(top.m_123341_() * 0.33
                        + Math.sin(top.m_123343_() * 0.22))
                        + Math.cos(top.m_123343_() * 0.29);
                    // sin + cos peaks at 2, so 1.88 makes rocks rare; requiring distance < margin
                    // − 3 keeps them away from the grid edge.
                    if (patch > 1.88 && c.distance < margin - 3) {
                        Block rock = dry ? Blocks.f_50062_
                            : patch > 1.98 ? Blocks.f_50079_ : Blocks.f_50334_;
                        level.m_7731_(top.m_7494_(), rock.m_49966_(), 2);
                    } else if (biome.m_203334_().m_198904_(biomePosition)) level.m_7731_(top.m_7494_(), Blocks.f_50125_.m_49966_(), 2);
                    else if (!dry && top.m_123342_() >= origin.m_123342_() + c.position.m_123342_() && patch > 0.3
                        && Math.floorMod(top.m_123341_() * 31 + top.m_123343_() * 17, 7) < 2) {
                        boolean wooded = biome.m_203656_(BiomeTags.f_207609_)
                            || biome.m_203656_(BiomeTags.f_207611_);
                        BlockState plant = (wooded ? Blocks.f_50035_ : Blocks.f_50034_).m_49966_();
                        // Skips to the next column when the plant fails its placement check.
                        if (!plant.m_60710_(level, top.m_7494_())) continue;
                        level.m_7731_(top.m_7494_(), plant, 2);
                    }
                }
            }
        }
    }
}
