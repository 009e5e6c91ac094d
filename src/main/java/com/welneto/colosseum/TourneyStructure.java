/*
 * Plans a jigsaw-built structure for a chunk and accepts it only where the terrain passes a series
 * of checks, then shifts it vertically to sit on the ground. The planning method takes a candidate
 * layout from the start pool and widens its box by a terrain bank. It samples ground heights
 * through a per-thread column cache and rejects the site for biome, water, slope, roughness, an
 * uneven entrance approach, bank cliffs, height limits or overlapping reservations. Public
 * counters tally the outcomes. A TerrainFoundation built from the foundation columns supplies bank
 * geometry, blended heights and the foundation placed under pool pieces after loot seeding.
 */
package com.welneto.colosseum;

import com.welneto.loot.StructureLoot;
import com.welneto.registry.InvaderStructures;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public class TourneyStructure extends Structure {

    /**
     * Range-limited fields fail decoding outside their bounds, and optional fields fall back to
     * the shown defaults; an empty foundation_columns list turns off both banking and the
     * foundation pass.
     */
    public static final Codec<TourneyStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
            m_226567_(i),
            StructureTemplatePool.f_210555_.fieldOf("start_pool").forGetter(s -> s.startPool),
            Codec.intRange(8, 128).fieldOf("reach").forGetter(s -> s.reach),
            Codec.intRange(0, 64).fieldOf("max_rise").forGetter(s -> s.maxRise),
            Codec.intRange(-16, 16).optionalFieldOf("ground_offset", 0).forGetter(s -> s.groundOffset),
            Codec.BOOL.optionalFieldOf("allow_shallow_water", false).forGetter(s -> s.allowShallowWater),
            BlockPos.f_121852_.optionalFieldOf("entrance").forGetter(s -> s.entrance),
            BlockPos.f_121852_.listOf().optionalFieldOf("foundation_columns", List.of()).forGetter(s -> s.foundationColumns),
            Codec.intRange(0, 48).optionalFieldOf("foundation_depth", 0).forGetter(s -> s.foundationDepth),
            Codec.BOOL.optionalFieldOf("protect_decoration", false).forGetter(s -> s.protectDecoration),
            Codec.intRange(0, 3).optionalFieldOf("entrance_side", 0).forGetter(s -> s.entranceSide),
            Codec.BOOL.optionalFieldOf("sparse_fill", false).forGetter(s -> s.sparseFill)
    ).apply(i, TourneyStructure::new));
    /**
     * Process-wide tallies of planning attempts and outcomes; most rejection paths increment at
     * least one, and roughness, approach and cliff rejections count under STEEP as well as their
     * own counter.
     */
    public static final AtomicInteger TRIED = new AtomicInteger();
    public static final AtomicInteger WET = new AtomicInteger();
    public static final AtomicInteger STEEP = new AtomicInteger();
    public static final AtomicInteger PLACED = new AtomicInteger();
    public static final AtomicInteger OTHER_BIOME = new AtomicInteger();
    public static final AtomicInteger ROUGH = new AtomicInteger();
    public static final AtomicInteger BURIED = new AtomicInteger();
    public static final AtomicInteger APPROACH = new AtomicInteger();

    private final Holder<StructureTemplatePool> startPool;
    private final int reach;
    private final int reservationRadius;
    private final int maxRise;
    private final int groundOffset;
    private final boolean allowShallowWater;
    private final Optional<BlockPos> entrance;
    private final List<BlockPos> foundationColumns;
    private final int foundationDepth;
    private final TerrainFoundation terrainFoundation;
    private final boolean protectDecoration;
    private final int entranceSide;
    private final boolean sparseFill;
    public boolean protectsDecoration() { return protectDecoration; }
    public Optional<BlockPos> entrance() { return entrance; }
    public List<BlockPos> foundationColumns() { return foundationColumns; }
    public int entranceSide() { return entranceSide; }
    public int reservationRadius() { return reservationRadius; }
    public boolean protectsSurfaceAt(int x, int z) { return terrainFoundation.protectsSurfaceAt(x, z); }
    public int terrainMargin() { return terrainFoundation.margin(); }

    public boolean sparseFill() { return sparseFill; }

    public TourneyStructure(Structure.StructureSettings settings, Holder<StructureTemplatePool> startPool,
                             int reach, int maxRise, int groundOffset, boolean allowShallowWater,
                             Optional<BlockPos> entrance, List<BlockPos> foundationColumns,
                             int foundationDepth, boolean protectDecoration, int entranceSide,
                             boolean sparseFill) {
        super(settings);
        this.startPool = startPool;
        this.reach = reach;
        this.maxRise = maxRise;
        this.groundOffset = groundOffset;
        this.allowShallowWater = allowShallowWater;
        this.entrance = entrance;
        // Copied so that later changes to the caller's list cannot alter the columns used by the
        // foundation and the radius.
        this.foundationColumns = List.copyOf(foundationColumns);
        this.foundationDepth = foundationDepth;
        this.sparseFill = sparseFill;
        this.terrainFoundation = TerrainFoundation.shared(this.foundationColumns, entrance, entranceSide);
        // Chebyshev distance of the farthest column plus margin plus 16. Example: columns (10, -4)
        // and (-7, 12) give 12, so with a margin of 4 the radius is 12 + 4 + 16 = 32; with no
        // columns reach takes the place of 12.
        this.reservationRadius = foundationColumns.stream()
                .mapToInt(p -> Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())))
                .max().orElse(reach) + terrainFoundation.margin() + 16;
        this.protectDecoration = protectDecoration;
        this.entranceSide = entranceSide;
    }

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        // Counted before any check, and every later path either returns empty or counts PLACED, so
        // TRIED minus PLACED is the number of rejected attempts.
        TRIED.incrementAndGet();
        ChunkPos chunk = context.f_226628_();
        // The layout is planned at this height, and the final vertical offset is measured from the
        // same initialY.
        int initialY = context.f_226622_().m_6337_();
        BlockPos initial = new BlockPos(chunk.m_45604_(), initialY, chunk.m_45605_());
        // Passes 1 and max(80, reach) as the placer's numeric limits, so reach below 80 does not
        // shrink the allowed layout.
        Optional<GenerationStub> planned = JigsawPlacement.m_227238_(context, startPool, Optional.empty(), 1,
                initial, false, Optional.empty(), Math.max(80, reach));
        if (planned.isEmpty()) return Optional.empty();

        StructurePiecesBuilder pieces = planned.get().m_226677_();
        if (pieces.m_192797_()) return Optional.empty();

        BoundingBox authoredBounds = pieces.m_192798_();
        // The bank widens the area on x and z by the foundation margin, but only when foundation
        // columns exist; the y range stays authored. Example: authored x from 0 to 30 with margin
        // 6 gives -6 to 36.
        int bank = foundationColumns.isEmpty() ? 0 : terrainFoundation.margin();
        BoundingBox bounds = new BoundingBox(
                authoredBounds.m_162395_() - bank, authoredBounds.m_162396_(), authoredBounds.m_162398_() - bank,
                authoredBounds.m_162399_() + bank, authoredBounds.m_162400_(), authoredBounds.m_162401_() + bank);
        // The centre column is sampled once, reused when the survey reaches it, and its surface
        // height picks the biome to test; with x from -6 to 36 the centre is 30 / 2 = 15.
        int cx = (bounds.m_162395_() + bounds.m_162399_()) / 2;
        int cz = (bounds.m_162398_() + bounds.m_162401_()) / 2;
        int[] centre = groundAt(context, cx, cz);
        if (!context.f_226630_().test(context.f_226623_().m_203407_(QuartPos.m_175400_(cx), QuartPos.m_175400_(centre[0]), QuartPos.m_175400_(cz), context.f_226624_().m_224579_())))
        { OTHER_BIOME.incrementAndGet(); return Optional.empty(); }

        // low and high track only core points, outerLow and outerHigh every surveyed point; the
        // core span is held to maxRise and the full span to max(8, maxRise + 4).
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        int outerLow = Integer.MAX_VALUE;
        int outerHigh = Integer.MIN_VALUE;
        int step = 4;
        // Grid intervals for the roughness pass are ceil((span - 1) / 4), at least 1. Example: a
        // span of 37 gives ceil(36 / 4) = 9 intervals, so 10 positions per row.
        int nx = Math.max(1, (bounds.m_71056_() - 1 + step - 1) / step);
        int nz = Math.max(1, (bounds.m_71058_() - 1 + step - 1) / step);
        StructurePiece surveyFirst = pieces.m_192780_().f_192741_().get(0);
        PoolElementStructurePiece surveyPiece = surveyFirst instanceof PoolElementStructurePiece p ? p : null;
        // The inverse rotation maps world offsets back into the first piece's own frame; only the
        // two quarter turns need swapping, since a half turn and no turn are their own inverses.
        Rotation inverse = surveyPiece == null ? Rotation.NONE : switch (surveyPiece.m_6830_()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> surveyPiece.m_6830_();
        };
        Long2IntOpenHashMap surveyed = new Long2IntOpenHashMap();
        // MIN_VALUE marks a column the survey did not record, which the roughness pass then
        // ignores.
        surveyed.defaultReturnValue(Integer.MIN_VALUE);
        TerrainSurvey survey = new TerrainSurvey(bounds.m_162395_(), bounds.m_162398_(), bounds.m_162399_(), bounds.m_162401_());
        while (survey.next()) {
            int x = survey.x();
            int z = survey.z();
            // Skip bank points that lie outside the foundation's survey area.
            if (!survey.centre() && bank > 0 && surveyPiece != null) {
                // World offset from the piece's position, rotated into the piece's frame so it can
                // be tested against the foundation's local survey area.
                BlockPos local = new BlockPos(x - surveyPiece.m_72646_().m_123341_(), 0,
                        z - surveyPiece.m_72646_().m_123343_()).m_7954_(inverse);
                if (!terrainFoundation.containsSurveyPoint(local.m_123341_(), local.m_123343_())) continue;
            }
            int[] ground = x == cx && z == cz ? centre : groundAt(context, x, z);
            int surface = ground[0];
            int floor = ground[1];
            // A surface below the world minimum means groundAt found no matching block. Differing
            // surface and floor mean water; allowShallowWater accepts depths up to 3. Example:
            // surface 64 over floor 62 passes only with the flag.
            if (surface < context.f_226629_().m_141937_() || !(surface == floor || (allowShallowWater && surface - floor <= 3)))
            { WET.incrementAndGet(); return Optional.empty(); }
            BlockPos local = surveyPiece == null ? BlockPos.f_121853_
                    : new BlockPos(x - surveyPiece.m_72646_().m_123341_(), 0,
                    z - surveyPiece.m_72646_().m_123343_()).m_7954_(inverse);
            // Without a bank or a first pool piece every point counts as core, so both spans are
            // measured over the same points.
            boolean core = bank == 0 || surveyPiece == null
                    || terrainFoundation.containsCorePoint(local.m_123341_(), local.m_123343_());
            if (core) {
                low = Math.min(low, surface);
                high = Math.max(high, surface);
            }
            outerLow = Math.min(outerLow, surface);
            outerHigh = Math.max(outerHigh, surface);
            // Packs x into the high 32 bits and z into the low 32, the same key layout groundAt
            // and transitionHeight use.
            surveyed.put((((long) x) << 32) ^ (z & 0xFFFFFFFFL), surface);
            // Checked after every point so a steep site fails early. Example: with maxRise 4, core
            // heights 62 and 67 fail even though the full span is within max(8, 8) = 8.
            if (high - low > maxRise || outerHigh - outerLow > Math.max(8, maxRise + 4))
            { STEEP.incrementAndGet(); return Optional.empty(); }
        }
        // Reject when neighbouring grid samples differ by more than 3 blocks.
        for (int ix = 0; ix <= nx; ix++) {
            for (int iz = 0; iz <= nz; iz++) {
                // Positions spread the span over nx intervals with truncating division. Example:
                // span 37 and nx 9 put ix = 1 at four blocks past the box's edge.
                int x = bounds.m_162395_() + (bounds.m_71056_() - 1) * ix / nx;
                int z = bounds.m_162398_() + (bounds.m_71058_() - 1) * iz / nz;
                int y = surveyed.get((((long) x) << 32) ^ (z & 0xFFFFFFFFL));
                if (y == Integer.MIN_VALUE) continue;
                // At the last row or column Math.min makes the neighbour the point itself, so that
                // comparison is zero and passes.
                int east = bounds.m_162395_() + (bounds.m_71056_() - 1) * Math.min(nx, ix + 1) / nx;
                int south = bounds.m_162398_() + (bounds.m_71058_() - 1) * Math.min(nz, iz + 1) / nz;
                int eastY = surveyed.get((((long) east) << 32) ^ (z & 0xFFFFFFFFL));
                int southY = surveyed.get((((long) x) << 32) ^ (south & 0xFFFFFFFFL));
                if ((eastY != Integer.MIN_VALUE && Math.abs(y - eastY) > 3)
                        || (southY != Integer.MIN_VALUE && Math.abs(y - southY) > 3)) {
                    ROUGH.incrementAndGet();
                    STEEP.incrementAndGet();
                    return Optional.empty();
                }
            }
        }
        // Default shift moves the planned height to the lowest core surface plus groundOffset.
        // Example: low 70, groundOffset 2 and initialY 64 give a shift of 8.
        int offset = low + groundOffset - initialY;
        if (entrance.isPresent()) {
            StructurePiece first = pieces.m_192780_().f_192741_().get(0);
            if (!(first instanceof PoolElementStructurePiece poolPiece)) return Optional.empty();
            BlockPos localEntrance = entrance.get();
            // The entrance is given in the first piece's frame; rotating it by that piece's
            // rotation and adding the piece's position gives world coordinates.
            BlockPos worldEntrance = poolPiece.m_72646_().m_121955_(localEntrance.m_7954_(poolPiece.m_6830_()));
            // entranceSide picks the outward direction in the piece's frame: 0 is -z, 1 is +x, 2
            // is +z, 3 is -x.
            int outwardX = entranceSide == 1 ? 1 : entranceSide == 3 ? -1 : 0;
            int outwardZ = entranceSide == 2 ? 1 : entranceSide == 0 ? -1 : 0;
            // Column one block outside the entrance; its ground sets the walking level the
            // entrance must meet.
            BlockPos approach = poolPiece.m_72646_().m_121955_(localEntrance.m_7918_(outwardX, 0, outwardZ).m_7954_(poolPiece.m_6830_()));
            int[] ground = groundAt(context, approach.m_123341_(), approach.m_123343_());
            if (ground[0] != ground[1]) { WET.incrementAndGet(); return Optional.empty(); }
            // The approach may lie at most 2 below the highest core surface and at most 6 above
            // the lowest. Example: core heights 64 to 68 accept approach heights 66 to 70.
            if (high - ground[0] > 2 || ground[0] - low > 6) {
                BURIED.incrementAndGet();
                STEEP.incrementAndGet();
                return Optional.empty();
            }
            // Replaces the default shift so the entrance block ends one above the approach ground.
            // Example: ground 70 and world entrance y 65 give offset 6, placing the entrance at
            // 71.
            offset = ground[0] + 1 - worldEntrance.m_123342_();

            // Holds the heights of the row nearer the entrance, seeded with the approach ground so
            // the first row is compared with it.
            int[] previous = new int[7];
            Arrays.fill(previous, ground[0]);
            // Walks bank + 2 rows outward, each 7 columns wide and centred on the entrance; every
            // column must be dry and within 1 block of its neighbour in the row and of the
            // matching column in the previous row.
            for (int distance = 1; distance <= bank + 2; distance++) {
                int[] current = new int[7];
                for (int lateral = -3; lateral <= 3; lateral++) {
                    // Offset is distance along the outward direction plus lateral along its
                    // perpendicular; for side 1 (+x) this is (distance, 0, lateral).
                    BlockPos sampleLocal = localEntrance.m_7918_(
                            outwardX * distance - outwardZ * lateral,
                            0,
                            outwardZ * distance + outwardX * lateral
                    );
                    BlockPos sample = poolPiece.m_72646_().m_121955_(sampleLocal.m_7954_(poolPiece.m_6830_()));
                    int[] sampleGround = groundAt(context, sample.m_123341_(), sample.m_123343_());
                    // With a bank the check uses the foundation's blend between approach ground
                    // and natural ground rather than the raw surface.
                    int y = bank == 0
                            ? sampleGround[0]
                            : terrainFoundation.blendedHeight(sampleLocal.m_123341_(), sampleLocal.m_123343_(), ground[0], sampleGround[0]);
                    current[lateral + 3] = y;
                    if (sampleGround[0] != sampleGround[1]
                            || Math.abs(y - previous[lateral + 3]) > 1
                            || (lateral > -3 && Math.abs(y - current[lateral + 2]) > 1)) {
                        APPROACH.incrementAndGet();
                        STEEP.incrementAndGet();
                        return Optional.empty();
                    }
                }
                previous = current;
            }
        }
        // Reject banks whose finished height would step more steeply than the natural terrain.
        if (bank > 0 && surveyPiece != null && entrance.isPresent()) {
            // Grade is the shifted height of the block under the entrance. Example: piece y 64,
            // offset 6 and entrance local y 1 give 70, the approach ground from the earlier
            // example.
            int grade = surveyPiece.m_72646_().m_123342_() + offset + entrance.get().m_123342_() - 1;
            // Per-attempt cache so shared neighbours are sampled and blended only once.
            Long2ObjectOpenHashMap<int[]> heights = new Long2ObjectOpenHashMap<>();
            for (BlockPos local : terrainFoundation.bankColumns()) {
                int[] here = transitionHeight(context, surveyPiece, local, grade, heights);
                // Each bank column is compared with its four horizontal neighbours, taken in the
                // piece's frame.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    int[] beyond = transitionHeight(context, surveyPiece, local.m_121945_(direction), grade, heights);
                    if (createsTerrainCliff(here[0], beyond[0], here[1], beyond[1])) {
                        ROUGH.incrementAndGet();
                        STEEP.incrementAndGet();
                        return Optional.empty();
                    }
                }
            }
        }
        // Uses the authored y range shifted by the final offset against the level's lower and
        // upper limits.
        if (bounds.m_162396_() + offset <= context.f_226629_().m_141937_()
                || bounds.m_162400_() + offset >= context.f_226629_().m_151558_())
        { return Optional.empty(); }
        // Sparse structures check reservations across a much wider envelope.
        if (StructureReservations.overlaps(this, context, bounds.m_191961_(sparseFill ? 192 : (bank > 0 ? 8 : 0)))) return Optional.empty();
        // The offset is applied to the pieces only after every check has passed.
        pieces.m_192781_(offset);
        if (bank > 0) {
            // Each piece's terrain box grows by bank + 8 on x and z and reaches foundationDepth
            // lower, but not below the world minimum; a piece that does not implement
            // TerrainBounds makes the cast throw.
            for (StructurePiece piece : pieces.m_192780_().f_192741_()) {
                BoundingBox box = piece.m_73547_();
                ((TerrainBounds) piece).bks$setTerrainBounds(new BoundingBox(
                        box.m_162395_() - bank - 8, Math.max(context.f_226629_().m_141937_(), box.m_162396_() - foundationDepth),
                        box.m_162398_() - bank - 8, box.m_162399_() + bank + 8,
                        box.m_162400_(), box.m_162401_() + bank + 8));
            }
        }
        PLACED.incrementAndGet();
        // The stub's position is the planned position raised by the same offset as the pieces.
        return Optional.of(new Structure.GenerationStub(planned.get().f_226669_().m_7918_(0, offset, 0), Either.right(pieces)));
    }

    /**
     * A step between neighbours is a cliff when the finished step exceeds 1 block and is steeper
     * than the natural step in the same direction. Example: natural 64 and 62 with finished 66 and
     * 63 is a cliff; finished 65 and 63 is not.
     */
    static boolean createsTerrainCliff(int naturalA, int naturalB, int finishedA, int finishedB) {
        int naturalStep = naturalA - naturalB;
        int finishedStep = finishedA - finishedB;
        return (finishedStep > 1 && finishedStep > naturalStep)
                || (finishedStep < -1 && finishedStep < naturalStep);
    }

    /**
     * Returns the natural surface and finished height of a column given in the piece's frame,
     * memoised in heights under its local key.
     */
    private int[] transitionHeight(GenerationContext context, PoolElementStructurePiece piece,
                                   BlockPos local, int grade, Long2ObjectMap<int[]> heights) {
        long key = (((long) local.m_123341_()) << 32) ^ (local.m_123343_() & 0xFFFFFFFFL);
        int[] cached = heights.get(key);
        if (cached != null) return cached;
        BlockPos world = piece.m_72646_().m_121955_(local.m_7954_(piece.m_6830_()));
        int[] ground = groundAt(context, world.m_123341_(), world.m_123343_());
        // Wet columns keep their natural surface; dry ones follow the foundation's blend.
        int finished = ground[0] != ground[1]
                ? ground[0]
                : terrainFoundation.blendedHeight(local.m_123341_(), local.m_123343_(), grade, ground[0]);
        int[] value = {ground[0], finished};
        heights.put(key, value);
        return value;
    }

    @Override
    public void m_214110_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox writable, ChunkPos chunk, PiecesContainer pieces) {
        // Loot seeding runs for every chunk before the foundation check, with the mapped pool key
        // or an empty string when m_203543_ gives none.
        StructureLoot.seed(level, chunk, writable, pieces, startPool.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse(""));
        // The foundation needs both a depth and at least one column.
        if (foundationDepth == 0 || foundationColumns.isEmpty()) return;
        for (StructurePiece piece : pieces.f_192741_()) {
            if (piece instanceof PoolElementStructurePiece pool) {
                // Placed once per pool piece, using that piece's position and rotation and limited
                // to the writable box.
                terrainFoundation.place(level, pool.m_72646_(), pool.m_6830_(), writable, foundationDepth);
            }
        }
    }


    /**
     * Per-thread cache of each sampled column's surface and floor heights, bounded in size
     * and evicting the least recently used column first.
     */
    private static final ThreadLocal<GroundCache> GROUND_CACHE = ThreadLocal.withInitial(GroundCache::new);

    /**
     * Records which generator, random state and height range the cached columns belong to; any
     * change clears them.
     */
    private static final class GroundCache {
        Object generator;
        Object randomState;
        int minY;
        int height;
        final Long2ObjectLinkedOpenHashMap<int[]> columns = new Long2ObjectLinkedOpenHashMap<>(1024);
    }

    private static int[] groundAt(GenerationContext context, int x, int z) {
        GroundCache cache = GROUND_CACHE.get();
        // Compares by identity, so a new generator or random state object invalidates the cache
        // even if it is equal.
        if (cache.generator != context.f_226622_() || cache.randomState != context.f_226624_()
                || cache.minY != context.f_226629_().m_141937_() || cache.height != context.f_226629_().m_141928_()) {
            cache.columns.clear();
            cache.generator = context.f_226622_();
            cache.randomState = context.f_226624_();
            cache.minY = context.f_226629_().m_141937_();
            cache.height = context.f_226629_().m_141928_();
        }
        // Example: x = 1 and z = -1 give 0x00000001FFFFFFFF; masking z keeps its sign bits out of
        // the x half.
        long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
        // A hit is moved to the end, so removeFirst later evicts the least recently used column.
        int[] hit = cache.columns.getAndMoveToLast(key);
        if (hit != null) return hit;

        NoiseColumn column = context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_());
        int minimum = context.f_226629_().m_141937_();
        int surface = minimum - 1;
        int floor = minimum - 1;
        // Scans downward: surface is the first block passing the WORLD_SURFACE_WG test, floor the
        // first passing the OCEAN_FLOOR_WG test, where the scan stops; either stays at minimum - 1
        // when nothing matches.
        for (int y = context.f_226629_().m_151558_() - 1; y >= minimum; --y) {
            BlockState block = column.m_183556_(y);
            if (surface < minimum && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(block)) surface = y;
            if (Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(block)) { floor = y; break; }
        }
        int[] result = {surface, floor};
        // Caps each thread's cache at 16384 columns by dropping the oldest before inserting.
        if (cache.columns.size() >= 16384) cache.columns.removeFirst();
        cache.columns.putAndMoveToLast(key, result);
        return result;
    }

    @Override
    public StructureType<?> m_213658_() { return InvaderStructures.TOURNEY.get(); }
}
