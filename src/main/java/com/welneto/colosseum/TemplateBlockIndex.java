/*
 * Cuts down the template blocks handed to placement when placement is clipped to a bounding box.
 * The constructor records template-space bounds and groups block ordinals into 16x16 column
 * buckets once. select inverts the placement transform on the box corners, clamps the result to
 * the template bounds, scans only the overlapping buckets and sorts the hits back into source
 * order. Whenever the shortcut cannot apply, select returns the source list itself.
 */
package com.welneto.colosseum;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class TemplateBlockIndex {
	/**
	 * Kept by reference; select compares its current size with size to notice that it has changed
	 * since indexing.
	 */
	private final List<StructureTemplate.StructureBlockInfo> source;
	private final int size;
	// Ordinals of template blocks, grouped by 16x16 column
	private final Long2ObjectOpenHashMap<int[]> buckets = new Long2ObjectOpenHashMap<>();
	/**
	 * Template-space bounds over all blocks; they stay at the MAX and MIN sentinels for an empty
	 * source, which select returns on before using them.
	 */
	private final int minX;
	private final int minY;
	private final int minZ;
	private final int maxX;
	private final int maxY;
	private final int maxZ;

	/**
	 * One pass collects bounds and buckets; ordinals are added in increasing order, so each bucket
	 * is sorted.
	 */
	public TemplateBlockIndex(List<StructureTemplate.StructureBlockInfo> source) {
		this.source = source;
		this.size = source.size();
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		Long2ObjectOpenHashMap<IntArrayList> pending = new Long2ObjectOpenHashMap<>();
		for (int i = 0; i < size; i++) {
			BlockPos pos = source.get(i).f_74675_();
			minX = Math.min(minX, pos.m_123341_());
			minY = Math.min(minY, pos.m_123342_());
			minZ = Math.min(minZ, pos.m_123343_());
			maxX = Math.max(maxX, pos.m_123341_());
			maxY = Math.max(maxY, pos.m_123342_());
			maxZ = Math.max(maxZ, pos.m_123343_());
			// >> 4 rounds negatives down, so x -1 lands in column -1, not 0.
			long key = key(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
			IntArrayList bucket = pending.get(key);
			if (bucket == null) {
				bucket = new IntArrayList();
				pending.put(key, bucket);
			}
			bucket.add(i);
		}
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
		for (Long2ObjectMap.Entry<IntArrayList> entry : pending.long2ObjectEntrySet()) {
			buckets.put(entry.getLongKey(), entry.getValue().toIntArray());
		}
	}

	// Returns the template blocks inside the placement bounding box, in their original order.
	public List<StructureTemplate.StructureBlockInfo> select(BlockPos origin, StructurePlaceSettings settings) {
		BoundingBox box = settings.m_74409_();
		// A size mismatch means the ordinals may no longer match the list, so nothing is filtered.
		if (box == null || size == 0 || source.size() != size) return source;
		// The shortcut is taken only when every processor is exactly one of these two classes; any
		// other class, subclasses included, falls back to the full list.
		for (StructureProcessor processor : settings.m_74411_()) {
			if (processor.getClass() != BlockIgnoreProcessor.class && processor.getClass() != JigsawReplacementProcessor.class)
				return source;
		}
		// Corners are made relative to origin and then inverted; rotation can swap which corner is
		// lower, so min and max are taken per axis below.
		BlockPos a = inverse(new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()).m_121996_(origin), settings);
		BlockPos b = inverse(new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_()).m_121996_(origin), settings);
		// Clamp to the template bounds: for template x 0..31 and inverted corners 40 and 10, lx is
		// 10 and hx is 31.
		int lx = Math.max(minX, Math.min(a.m_123341_(), b.m_123341_()));
		int hx = Math.min(maxX, Math.max(a.m_123341_(), b.m_123341_()));
		int ly = Math.max(minY, Math.min(a.m_123342_(), b.m_123342_()));
		int hy = Math.min(maxY, Math.max(a.m_123342_(), b.m_123342_()));
		int lz = Math.max(minZ, Math.min(a.m_123343_(), b.m_123343_()));
		int hz = Math.min(maxZ, Math.max(a.m_123343_(), b.m_123343_()));
		// The box covers the whole template, so the original list is returned unfiltered.
		if (lx == minX && ly == minY && lz == minZ && hx == maxX && hy == maxY && hz == maxZ) return source;
		if (lx > hx || ly > hy || lz > hz) return emptyIntersection();
		IntArrayList ordinals = new IntArrayList();
		// Column range computed with the same >> 4 as the constructor's bucket keys.
		for (int x = lx >> 4; x <= hx >> 4; x++) {
			for (int z = lz >> 4; z <= hz >> 4; z++) {
				int[] bucket = buckets.get(key(x, z));
				if (bucket == null) continue;
				for (int ordinal : bucket) {
					BlockPos pos = source.get(ordinal).f_74675_();
					// Buckets hold whole columns, so each position is still tested against the
					// exact range on all three axes.
					if (pos.m_123341_() >= lx && pos.m_123341_() <= hx && pos.m_123342_() >= ly && pos.m_123342_() <= hy &&
							pos.m_123343_() >= lz && pos.m_123343_() <= hz) ordinals.add(ordinal);
				}
			}
		}
		if (ordinals.isEmpty()) return emptyIntersection();
		// Hits arrive column by column; sorting the used prefix of the backing array restores
		// source order.
		int[] ordered = ordinals.elements();
		Arrays.sort(ordered, 0, ordinals.size());
		List<StructureTemplate.StructureBlockInfo> selected = new ArrayList<>(ordinals.size());
		for (int i = 0; i < ordinals.size(); i++) selected.add(source.get(ordered[i]));
		return selected;
	}

	/**
	 * Gives a one-element list with the first block instead of an empty list; select only calls it
	 * after confirming size is nonzero.
	 */
	private List<StructureTemplate.StructureBlockInfo> emptyIntersection() {
		return List.of(source.get(0));
	}

	// Maps a position relative to the placement origin back into template space.
	private static BlockPos inverse(BlockPos pos, StructurePlaceSettings settings) {
		// Quarter turns swap to invert; the other rotations are their own inverse.
		Rotation rotation = switch (settings.m_74404_()) {
			case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
			case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
			default -> settings.m_74404_();
		};
		// Undoes placement in reverse: the inverted rotation first with no mirror, then the mirror
		// alone with no rotation.
		pos = StructureTemplate.m_74593_(pos, Mirror.NONE, rotation, settings.m_74407_());
		return StructureTemplate.m_74593_(pos, settings.m_74401_(), Rotation.NONE, BlockPos.f_121853_);
	}

	/**
	 * Column x goes in the high 32 bits and z in the low 32; masking stops a negative z from
	 * overwriting x, so (1, -1) gives 0x00000001FFFFFFFF.
	 */
	private static long key(int x, int z) {
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}
}
