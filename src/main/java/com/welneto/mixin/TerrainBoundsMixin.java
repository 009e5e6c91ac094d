package com.welneto.mixin;

import com.welneto.colosseum.TerrainBounds;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a banked tourney widen each of its pieces to the ground its foundation reshapes. The piece's
 * own box answers the widened one; TerrainBounds.authored still reads the template's box.
 */
@Mixin(StructurePiece.class)
public abstract class TerrainBoundsMixin implements TerrainBounds {

    /** Null until a tourney sets it; the piece then keeps it for its life. */
    @Unique private BoundingBox bks$terrainBounds;

    @Override
    public void bks$setTerrainBounds(BoundingBox bounds) {
        bks$terrainBounds = bounds;
    }

    /**
     * Runs at RETURN, so pieces that were never widened keep the box the original method gives.
     */
    @Inject(method = "m_73547_", at = @At("RETURN"), cancellable = true)
    private void bks$answerTerrainBounds(CallbackInfoReturnable<BoundingBox> result) {
        if (bks$terrainBounds != null) result.setReturnValue(bks$terrainBounds);
    }
}
