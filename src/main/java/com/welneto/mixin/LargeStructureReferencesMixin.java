package com.welneto.mixin;

import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ChunkGenerator.class)
public abstract class LargeStructureReferencesMixin {

  /** Widen the structure reference search from the default eight chunks to ten. */
  @ModifyConstant(
      method = "createReferences",
      constant = @Constant(intValue = 8))
  private int bks$landReferenceRadius(int original) {
    // Every constant 8 in createReferences becomes 10. This must stay in step with the start range
    // set in LargeStructureScheduleMixin.
    return 10;
  }
}
