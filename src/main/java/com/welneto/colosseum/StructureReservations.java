/*
 * Decides whether a structure about to be placed would crowd one that a set earlier in ORDER plans
 * nearby, so later sets give way to earlier ones. overlaps finds the caller's rank in ORDER, then
 * for every earlier set walks the spread-grid cells around the candidate box, keeps cells whose
 * candidate chunk passes a cheap distance test and the placement check, and calls plan to rerun
 * that set's weighted selection and get the planned bounds. Planned results are memoized per
 * thread in an access-ordered map keyed by set name and chunk. That map is cleared whenever the
 * generator or random-state object in the context changes.
 */
package com.welneto.colosseum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

final class StructureReservations {
	/**
	 * Rank order: a set only checks the sets before it, so the first entry never gives way and
	 * sparse-fill structures give way to all of them.
	 */
	private static final List<String> ORDER = List.of("oldwood_manor", "forts", "quarries", "arenas", "camps", "ruins");

	private record Key(String set, int x, int z) {}

	/**
	 * Per-thread memo; generator and randomState remember which context objects the planned
	 * entries and state were built from.
	 */
	private static final class Cache {
		Object generator;
		Object randomState;
		ChunkGeneratorStructureState state;
		/**
		 * The final true makes iteration follow access order, so the first key iterated is the
		 * least recently used one, which the eviction below relies on.
		 */
		final LinkedHashMap<Key, Optional<BoundingBox>> planned = new LinkedHashMap<>(256, 0.75f, true);
	}

	/**
	 * Each thread gets its own Cache, so the unsynchronized map is never shared between threads.
	 */
	private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

	// True if a set earlier in ORDER plans a structure whose bounds come near the given box.
	static boolean overlaps(TourneyStructure self, Structure.GenerationContext context, BoundingBox box) {
		Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
		// Sparse-fill structures take a rank past the end of ORDER and are compared with every
		// listed set; others start at -1 and keep it if no listed set contains them.
		int priority = self.sparseFill() ? ORDER.size() : -1;
		for (int i = 0; !self.sparseFill() && i < ORDER.size(); i++) {
			StructureSet set = sets.m_7745_(id(ORDER.get(i)));
			// Identity comparison: the set must hold this exact structure instance.
			if (set != null && set.f_210003_().stream().anyMatch(entry -> entry.f_210026_().m_203334_() == self)) {
				priority = i;
				break;
			}
		}
		// Rank 0 has no earlier sets and -1 means unranked; both return false without any search.
		if (priority <= 0) return false;
		Cache cache = CACHE.get();
		// Reference comparison: a different generator or random state makes every cached plan and
		// the state stale, so all are rebuilt together.
		if (cache.generator != context.f_226622_() || cache.randomState != context.f_226624_()) {
			cache.generator = context.f_226622_();
			cache.randomState = context.f_226624_();
			cache.planned.clear();
			cache.state = context.f_226622_().m_255169_(
					context.f_226621_().m_255025_(Registries.f_256998_),
					context.f_226624_(),
					context.f_226627_());
		}
		for (int i = 0; i < priority; i++) {
			String name = ORDER.get(i);
			StructureSet set = sets.m_7745_(id(name));
			// Only random-spread placements are enumerated cell by cell; other sets are skipped.
			if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement placement)) continue;
			// Search radius is the largest reservationRadius among the set's structures (128 for
			// other structure types or an empty set) plus 4; radii 96 and 160 give 164.
			int radius = set.f_210003_().stream()
					.mapToInt(e -> e.f_210026_().m_203334_() instanceof TourneyStructure s ? s.reservationRadius() : 128)
					.max().orElse(128) + 4;
			// Widen the box by radius, convert blocks to chunks with >>4, then floorDiv by the
			// placement value to get cell indices, rounding negatives down; with value 32, x -10
			// widened by 132 is -142, chunk -9, cell -1.
			int minGridX = Math.floorDiv((box.m_162395_() - radius) >> 4, placement.m_205003_());
			int maxGridX = Math.floorDiv((box.m_162399_() + radius) >> 4, placement.m_205003_());
			int minGridZ = Math.floorDiv((box.m_162398_() - radius) >> 4, placement.m_205003_());
			int maxGridZ = Math.floorDiv((box.m_162401_() + radius) >> 4, placement.m_205003_());
			for (int x = minGridX; x <= maxGridX; x++) {
				for (int z = minGridZ; z <= maxGridZ; z++) {
					ChunkPos attempt = placement.m_227008_(context.f_226627_(),
							x * placement.m_205003_(), z * placement.m_205003_());
					// Cheap filter before planning: skip candidates whose square of half-width
					// radius around the chunk's block origin misses the box; the box's own y range
					// is reused, so only x and z decide.
					if (!box.m_71049_(new BoundingBox(attempt.m_45604_() - radius, box.m_162396_(), attempt.m_45605_() - radius,
							attempt.m_45604_() + radius, box.m_162400_(), attempt.m_45605_() + radius))) continue;
					if (!placement.m_255071_(cache.state, attempt.f_45578_, attempt.f_45579_)) continue;
					Key key = new Key(name, attempt.f_45578_, attempt.f_45579_);
					Optional<BoundingBox> planned = cache.planned.get(key);
					// A stored Optional.empty means the chunk was planned without a valid start,
					// so only null marks a miss.
					if (planned == null) {
						planned = plan(set, context, attempt);
						// Evict the least recently used entry once the cache is full
						if (cache.planned.size() >= 1024) cache.planned.remove(cache.planned.keySet().iterator().next());
						cache.planned.put(key, planned);
					}
					if (planned.isPresent()) {
						// Grown by 4 blocks with inclusive x and z tests, so planned x 100..150
						// becomes 96..154 and a box ending at x 96 counts as overlapping.
						BoundingBox expanded = planned.get().m_191961_(4);
						if (box.m_162395_() <= expanded.m_162399_() && box.m_162399_() >= expanded.m_162395_() &&
								box.m_162398_() <= expanded.m_162401_() && box.m_162401_() >= expanded.m_162398_()) return true;
					}
				}
			}
		}
		return false;
	}

	// Repeats the weighted structure selection for the chunk and returns the bounds of the first valid start.
	private static Optional<BoundingBox> plan(StructureSet set, Structure.GenerationContext context, ChunkPos chunk) {
		// Copied so failed entries can be removed without touching the set's own list.
		List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.f_210003_());
		// Reseeded from the context value and chunk coordinates, so each call for the same chunk
		// draws the same sequence and plans the same result.
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.m_190068_(context.f_226627_(), chunk.f_45578_, chunk.f_45579_);
		int total = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::f_210027_).sum();
		while (!entries.isEmpty()) {
			// Subtract weights until the remainder goes negative; the last entry takes whatever is
			// left. With weights 3 and 1, a draw of 2 picks index 0 and a draw of 3 picks index 1.
			int selected = random.m_188503_(total);
			int index = 0;
			while (index < entries.size() - 1) {
				selected -= entries.get(index).f_210027_();
				if (selected < 0) break;
				index++;
			}
			StructureSet.StructureSelectionEntry entry = entries.get(index);
			Structure structure = entry.f_210026_().m_203334_();
			StructureStart start = structure.m_226596_(context.f_226621_(), context.f_226622_(), context.f_226623_(),
					context.f_226624_(), context.f_226625_(), context.f_226627_(), chunk, 0,
					context.f_226629_(), biome -> structure.m_226559_().m_203333_(biome));
			if (start.m_73603_()) return Optional.of(start.m_73601_());
			// Removing the failed entry and its weight makes the next draw cover only the rest; if
			// none yields a valid start the result is empty, and overlaps caches that too.
			total -= entry.f_210027_();
			entries.remove(index);
		}
		return Optional.empty();
	}

	/**
	 * Every name in ORDER is looked up under the bks_invaders namespace.
	 */
	private static ResourceLocation id(String path) {
		return new ResourceLocation("bks_invaders", path);
	}
}
