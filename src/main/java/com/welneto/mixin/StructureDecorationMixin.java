/*
 * Attaches two lazily created per-region maps to a WorldGenRegion and vetoes block writes at the
 * head of setBlock. Neither map is allocated until its accessor is first called.
 * DecorationGuard.blocks receives the region itself and the target position, and a true answer
 * ends setBlock before its body runs.
 */
package com.welneto.mixin;

import com.welneto.colosseum.DecorationBoundsCache;
import com.welneto.colosseum.DecorationGuard;
import com.welneto.colosseum.DecorationMask;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each {@link WorldGenRegion} a lazily created cache of decoration
 * bounds and masks, and refuses block writes that {@link DecorationGuard}
 * rejects.
 */
@Mixin(WorldGenRegion.class)
public abstract class StructureDecorationMixin implements DecorationBoundsCache {
    /**
     * Null until bks$decorationBounds first runs, so read it only through that accessor and never
     * directly.
     */
    @Unique private Map<Long, List<BoundingBox>> bks$siteBounds;
    @Unique private Long2ObjectMap<DecorationMask> bks$siteMasks;

    @Override
    public Map<Long, List<BoundingBox>> bks$decorationBounds() {
        if (bks$siteBounds == null) bks$siteBounds = new HashMap<>();
        return bks$siteBounds;
    }

    @Override
    public Long2ObjectMap<DecorationMask> bks$decorationMasks() {
        // Sized for 4 entries at first; the fastutil map grows past that on its own.
        if (bks$siteMasks == null) bks$siteMasks = new Long2ObjectOpenHashMap<>(4);
        return bks$siteMasks;
    }

    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void bks$keepNaturalFeaturesOutside(BlockPos pos, BlockState state, int flags,
                                                 int recursion, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a WorldGenRegion at
        // compile time. Setting the return value cancels the call, so the block is not written and
        // the caller sees false.
        if (DecorationGuard.blocks((WorldGenRegion) (Object) this, pos)) cir.setReturnValue(false);
    }
}
