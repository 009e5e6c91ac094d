/*
 * Builds each input by hand and compares exact results. The inputs are JSON parsed through the
 * codec, a seeded random-spread placement, a list of template blocks with placements whose private
 * clip box is set by reflection, and two overlapping boxes.
 */
package com.welneto.colosseum;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.junit.jupiter.api.Test;

/** The world-generation rules that need no generator: tourney codec, fort candidates, template index, decoration mask. */
class WorldgenRulesTest {

    /**
     * Wraps the fields every tourney needs around the extra JSON a test adds; a non-empty extra
     * has to start with a comma.
     */
    private static String tourney(String extra) {
        return "{\"biomes\":\"minecraft:plains\",\"start_pool\":\"bks_invaders:fort/start\",\"max_rise\":6" + extra + "}";
    }

    @Test
    void tourneyCodecReadsItsFieldsAndRanges() {
        var codec = TourneyStructure.CODEC;
        TourneyStructure fort = codec.parse(JsonOps.INSTANCE, JsonParser.parseString(
                tourney(",\"reach\":48,\"entrance_side\":2,\"foundation_columns\":[[-10,0,-10],[10,0,10]]"))).result().orElseThrow();
        // Footings 20 apart: inner radius 14.1 + shoulder 8 gives margin 14; radius = 10 + 14 + 16.
        assertEquals(14, fort.terrainMargin());
        assertEquals(40, fort.reservationRadius());
        assertEquals(2, fort.entranceSide());
        assertFalse(fort.sparseFill());
        // Without footings the reach stands in: 48 + 9 + 16.
        assertEquals(73, codec.parse(JsonOps.INSTANCE, JsonParser.parseString(tourney(",\"reach\":48"))).result().orElseThrow().reservationRadius());
        // Reach 200 is rejected, and the error names the allowed range of 8 to 128.
        assertTrue(codec.parse(JsonOps.INSTANCE, JsonParser.parseString(tourney(",\"reach\":200"))).error().orElseThrow().message().contains("[8:128]"));
        assertTrue(codec.parse(JsonOps.INSTANCE, JsonParser.parseString(tourney(""))).error().orElseThrow().message().contains("reach"));
    }

    @Test
    void fortCandidatesOnePerCellNearestFirst() {
        var spread = new RandomSpreadStructurePlacement(32, 8, 1234);
        BlockPos origin = new BlockPos(5000, 64, -3000);
        // A radius of 2 cells gives a 5 x 5 block of cells, which is 25 candidates.
        List<ChunkPos> all = GrandFortSearch.candidates(spread, 42L, origin, 2);
        assertEquals(25, all.size());
        List<Long> cells = new ArrayList<>();
        double last = -1;
        for (ChunkPos c : all) {
            // Packs the cell (chunk x and z each divided by 32, rounded down) into one long with x
            // in the high 32 bits, so chunks in the same cell produce the same key.
            cells.add(((long) Math.floorDiv(c.f_45578_, 32) << 32) ^ (Math.floorDiv(c.f_45579_, 32) & 0xffffffffL));
            double d = origin.m_123331_(c.m_151394_(64));
            assertTrue(d >= last, "nearest first");
            last = d;
        }
        assertEquals(25, cells.stream().distinct().count(), "one per cell");
    }

    private static StructureBlockInfo at(int x, int y, int z) {
        return new StructureBlockInfo(new BlockPos(x, y, z), null, null);
    }

    /** The host sets the placement's clip box (a jigsaw piece's box); the stand-in keeps it private. */
    private static StructurePlaceSettings clip(Rotation rotation, int... box) throws Exception {
        StructurePlaceSettings s = new StructurePlaceSettings().m_74379_(rotation);
        // The clip box is a private field named box, so it is set by reflection; if that field is
        // renamed, this throws NoSuchFieldException.
        var field = StructurePlaceSettings.class.getDeclaredField("box");
        field.setAccessible(true);
        field.set(s, new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]));
        return s;
    }

    @Test
    void templateIndexSelectsTheBlocksInTheBox() throws Exception {
        // With the origin at (100,0,100), the template positions (-1,0,0), (0,0,0) and (5,1,5)
        // land inside the first box (x 99 to 105, y 0 to 1, z 100 to 105). (20,2,20) and (17,0,3)
        // land outside it.
        List<StructureBlockInfo> blocks = List.of(at(-1, 0, 0), at(20, 2, 20), at(0, 0, 0), at(17, 0, 3), at(5, 1, 5));
        TemplateBlockIndex index = new TemplateBlockIndex(blocks);
        BlockPos origin = new BlockPos(100, 0, 100);
        assertEquals(List.of(blocks.get(0), blocks.get(2), blocks.get(4)),
                index.select(origin, clip(Rotation.NONE, 99, 0, 100, 105, 1, 105)), "inside, in template order");
        assertSame(blocks, index.select(origin, clip(Rotation.NONE, 0, -5, 0, 200, 9, 200)), "whole template");
        // This box holds no block, yet the first block still comes back.
        assertEquals(List.of(blocks.get(0)), index.select(origin, clip(Rotation.NONE, 300, 0, 300, 310, 5, 310)), "never empty");
        // Turned a quarter clockwise, template (17,0,3) lands at (-3,0,17) from the origin.
        assertEquals(List.of(blocks.get(3)), index.select(origin, clip(Rotation.CLOCKWISE_90, 97, 0, 117, 97, 0, 117)));
        // Without rotation, the one-cell box at (97,0,117) holds no block, so only the fallback
        // first block is returned; adding a BlockIgnoreProcessor leaves that result unchanged.
        StructurePlaceSettings ignoring = clip(Rotation.NONE, 97, 0, 117, 97, 0, 117);
        ignoring.m_74411_().add(new BlockIgnoreProcessor());
        assertEquals(List.of(blocks.get(0)), index.select(origin, ignoring), "ignore processor keeps the index");
        ignoring.m_74411_().add(new StructureProcessor() {});
        assertSame(blocks, index.select(origin, ignoring), "any other processor sees every block");
    }

    @Test
    void decorationMaskKeepsTheLowestFloorPerColumn() {
        // high covers x and z from -5 to 3 starting at y 70, and low covers 2 to 20 starting at y
        // 60. Columns 2 and 3 lie in both boxes and take y 60 as their floor.
        BoundingBox high = new BoundingBox(-5, 70, -5, 3, 90, 3);
        BoundingBox low = new BoundingBox(2, 60, 2, 20, 80, 20);
        DecorationMask mask = DecorationMask.create(0, 0, List.of(high, low));
        assertTrue(mask.blocks(1, 70, 1));
        assertFalse(mask.blocks(1, 69, 1), "below the floor");
        assertTrue(mask.blocks(3, 60, 3), "the lower box's floor wins");
        assertFalse(mask.blocks(0, 100, 10), "uncovered column");
        assertTrue(mask.intersectsRoot(-5, -5, -5, -5, 75), "boxes are kept unclipped");
        assertFalse(mask.intersectsRoot(-5, -5, -5, -5, 65));
        // Chunk (5,5) spans blocks 80 to 95, past the far edge of both boxes.
        assertFalse(DecorationMask.create(5, 5, List.of(high, low)).blocks(80, 100, 80), "a chunk no box reaches");
    }
}
