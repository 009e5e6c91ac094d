/*
 * Changes ChunkStatus's static setup while the class loads. Each literal 8 in the static
 * initialiser becomes 10. After initialisation, ChunkStatus.f_62315_ is appended twice to
 * f_62330_, and f_62331_ is rebuilt from the longer list.
 */
package com.welneto.mixin;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkStatus.class)
public abstract class LargeStructureScheduleMixin {

  @Shadow @Final @Mutable private static List<ChunkStatus> f_62330_;
  @Shadow @Final @Mutable private static IntList f_62331_;

  /** Raise the structure-start range from eight chunks to ten. */
  @ModifyConstant(
      method = "<clinit>",
      constant = @Constant(intValue = 8))
  private static int bks$landStartRange(int original) {
    return 10;
  }

  /**
   * Append two more ranges of the same status to the schedule and rebuild the status-to-range
   * table to match.
   */
  @Inject(method = "<clinit>", at = @At("TAIL"))
  private static void bks$landTicketRange(CallbackInfo ci) {
    // Works on a copy and stores a fresh unmodifiable list through List.copyOf.
    ArrayList<ChunkStatus> ranges = new ArrayList<>(f_62330_);
    for (int i = 0; i < 2; i++) ranges.add(ChunkStatus.f_62315_);
    f_62330_ = List.copyOf(ranges);

    IntArrayList distances = new IntArrayList();
    int range = 0;
    // Walks m_62349_() from the last index down, advancing range while the next entry's m_62445_()
    // is at least index, and inserting at the front. For example, m_62445_ values 4, 2, 0 over
    // five indices give 2, 1, 1, 0, 0.
    for (int index = ChunkStatus.m_62349_().size() - 1; index >= 0; index--) {
      while (range + 1 < ranges.size() && index <= ranges.get(range + 1).m_62445_()) range++;
      distances.add(0, range);
    }
    f_62331_ = distances;
  }
}
