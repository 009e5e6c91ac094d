package com.welneto.mixin;

import com.welneto.entity.HumanoidSpacing;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands an entity's collision step to {@link HumanoidSpacing}, so players and invaders meet as rigid,
 * spaced bodies. Entities it does not own the movement of collide as before.
 */
@Mixin(Entity.class)
public abstract class HumanoidSpacingMixin {

    /**
     * When bodies clip the horizontal motion, clipHorizontal has already rerun the collision with
     * the clipped motion, so its answer replaces the step. The same vector back means no body was
     * in the way.
     */
    @Inject(method = "collide", at = @At("HEAD"), cancellable = true)
    private void bks$clipAgainstBodies(Vec3 movement, CallbackInfoReturnable<Vec3> result) {
        Vec3 clipped = HumanoidSpacing.clipHorizontal((Entity) (Object) this, movement);
        if (clipped != movement) result.setReturnValue(clipped);
    }

    /**
     * The level's own body boxes are dropped first, then movementShapes adds one obstacle for each
     * body that blocks this mover, widened where extra spacing applies. Both return the list
     * unchanged when the movement is not this side's to adjust.
     */
    @Redirect(
            method = "collide",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;")
    )
    private List<VoxelShape> bks$bodyShapes(Level level, Entity mover, AABB sweptBox, Vec3 movement) {
        Entity self = (Entity) (Object) this;
        List<VoxelShape> vanilla = level.getEntityCollisions(mover, sweptBox);
        return HumanoidSpacing.movementShapes(self, sweptBox,
                HumanoidSpacing.withoutVerticalBodies(self, movement, vanilla));
    }
}
