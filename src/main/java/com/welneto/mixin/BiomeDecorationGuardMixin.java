package com.welneto.mixin;

import com.welneto.colosseum.DecorationGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Places every biome feature through {@link DecorationGuard#place}, so StructureDecorationMixin and
 * StructureTreeMixin see the region being decorated.
 */
@Mixin(ChunkGenerator.class)
public abstract class BiomeDecorationGuardMixin {

    /**
     * Only the feature placement inside biome decoration is routed; structures and other callers of
     * the feature place unguarded.
     */
    @Redirect(
            method = "applyBiomeDecoration",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;m_226377_(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z")
    )
    private boolean bks$guardDecoration(PlacedFeature feature, WorldGenLevel level, ChunkGenerator generator,
                                        RandomSource random, BlockPos origin) {
        return DecorationGuard.place(feature, level, generator, random, origin);
    }
}
