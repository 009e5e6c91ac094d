/*
 * Changes a structure template's palettes once, then uses the result during placement and entity
 * creation. bks$discardVoidBoundary removes every Blocks.f_50454_ block from each palette list in
 * place. It then indexes, by list identity, each list still holding at least 1024 entries. It must
 * be called before placement for any of this to apply. Until then the index map is empty,
 * placeInWorld keeps the full lists and entities are left untagged.
 */
package com.welneto.mixin;

import com.welneto.colosseum.LazyTemplateBlockIndex;
import com.welneto.colosseum.VoidBoundaryTemplate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Structure template support for void-boundary templates.
 *
 * 1. Once normalised, structure void blocks are removed from every palette
 *    and large palettes get a {@link LazyTemplateBlockIndex}.
 * 2. Placement asks that index for the blocks relevant to the current
 *    placement instead of using the full palette list.
 * 3. Entities placed from a normalised template are tagged as authored, and
 *    item frames get their tile coordinates from their floored position.
 */
@Mixin(StructureTemplate.class)
public abstract class StructureVoidTemplateMixin implements VoidBoundaryTemplate {

    @Shadow @Final private List<StructureTemplate.Palette> f_74482_;

    @Unique private boolean bks$voidBoundaryNormalized;
    /**
     * Starts as an empty map, so every lookup before normalisation misses. It is replaced whole by
     * a single write of the finished map rather than filled in place.
     */
    @Unique private volatile Map<List<StructureTemplate.StructureBlockInfo>, LazyTemplateBlockIndex> bks$blockIndexes =
            Map.of();

    /**
     * Rewrites the first List local stored in placeInWorld (ordinal 0), the block list placement
     * iterates.
     */
    @ModifyVariable(
            method = "placeInWorld",
            at = @At(value = "STORE"),
            ordinal = 0
    )
    private List<StructureTemplate.StructureBlockInfo> bks_invaders$localBlocks(
            List<StructureTemplate.StructureBlockInfo> original, ServerLevelAccessor level,
            BlockPos pos, BlockPos origin, StructurePlaceSettings settings,
            RandomSource random, int flagBits) {
        // The backing map is an IdentityHashMap, so only the exact list object taken from the
        // palette matches; an equal copy would miss.
        LazyTemplateBlockIndex index = bks$blockIndexes.get(original);
        // Lists below the 1024 threshold have no index and keep the original list; indexed lists
        // are narrowed by select using the placement position and settings.
        return index == null ? original : index.select(pos, settings);
    }

    /**
     * Edits the tag passed as the second argument to createEntityIgnoreException, before the
     * entity is built from it.
     */
    @ModifyArg(
            method = "addEntitiesToWorld",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;createEntityIgnoreException(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/nbt/CompoundTag;)Ljava/util/Optional;"),
            index = 1
    )
    private CompoundTag bks_invaders$authoredEntity(CompoundTag entityTag) {
        if (bks$voidBoundaryNormalized) {
            // 8 = string tag type
            ListTag tags = entityTag.m_128437_("Tags", 8);
            StringTag marker = StringTag.m_129297_("bks_authored_structure");
            // The contains check keeps the marker from being added twice when the same tag passes
            // through again.
            if (!tags.contains(marker)) tags.add(marker);
            // Written back so the marker is stored even when the tag had no "Tags" list to begin
            // with.
            entityTag.m_128365_("Tags", tags);

            String id = entityTag.m_128461_("id");
            if (id.equals("minecraft:item_frame") || id.equals("minecraft:glow_item_frame")) {
                // 6 = double tag type
                ListTag pos = entityTag.m_128437_("Pos", 6);
                // Only a three-element position is used; any other size leaves the tile fields
                // untouched. Pos [3.7, 64.0, -0.2] gives TileX 3, TileY 64, TileZ -1.
                if (pos.size() == 3) {
                    entityTag.m_128405_("TileX", Mth.m_14107_(pos.m_128772_(0)));
                    entityTag.m_128405_("TileY", Mth.m_14107_(pos.m_128772_(1)));
                    entityTag.m_128405_("TileZ", Mth.m_14107_(pos.m_128772_(2)));
                }
            }
        }
        return entityTag;
    }

    @Override
    public void bks$discardVoidBoundary() {
        // Makes repeat calls no-ops, so palettes are filtered and indexed at most once.
        if (bks$voidBoundaryNormalized) return;
        for (StructureTemplate.Palette palette : f_74482_) {
            // Filtering runs over all palettes before any index is built, so no index ever sees a
            // removed block.
            palette.m_74652_().removeIf(block -> block.f_74676_().m_60713_(Blocks.f_50454_));
        }
        IdentityHashMap<List<StructureTemplate.StructureBlockInfo>, LazyTemplateBlockIndex> indexes =
                new IdentityHashMap<>();
        for (StructureTemplate.Palette palette : f_74482_) {
            List<StructureTemplate.StructureBlockInfo> blocks = palette.m_74652_();
            // Example: a palette left with 1500 blocks gets an index, while one with 1023 is
            // placed from its plain list.
            if (blocks.size() >= 1024) {
                indexes.put(blocks, new LazyTemplateBlockIndex(blocks));
            }
        }
        // Wrapped read-only and published in one assignment after every index exists.
        bks$blockIndexes = Collections.unmodifiableMap(indexes);
        // Also switches on the entity tagging in bks_invaders$authoredEntity.
        bks$voidBoundaryNormalized = true;
    }
}
