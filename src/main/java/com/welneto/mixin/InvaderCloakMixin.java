/*
 * bk-armor's static appearance getter is hooked by class name as a @Pseudo target, which may be
 * absent at runtime. For invader wearers it returns a cached choice built once by reflection, and
 * every other wearer gets bk-armor's own result.
 */
package com.welneto.mixin;

import com.welneto.entity.InvaderEntity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers bk-armor's appearance lookup for invaders with a capeless choice, so no cloak is drawn on them.
 */
@Pseudo
@Mixin(targets = "com.bkarmor.client.AppearanceClient", remap = false)
public abstract class InvaderCloakMixin {

    /**
     * Set on the first invader lookup whether or not construction succeeds, so the reflection runs
     * only once.
     */
    @Unique
    private static boolean bks$checkedCapeChoice;

    /**
     * One instance is shared by every invader and every set, since the set argument plays no part
     * in building it.
     */
    @Unique
    private static Object bks$capelessChoice;

    @Inject(method = "get", at = @At("HEAD"), cancellable = true, require = 0)
    private static void bks$hideInvaderCloak(LivingEntity wearer, String set, CallbackInfoReturnable<Object> callback) {
        if (!(wearer instanceof InvaderEntity)) return;
        if (!bks$checkedCapeChoice) {
            bks$checkedCapeChoice = true;
            try {
                // Built reflectively once; an incompatible bk-armor leaves the original answer in place.
                bks$capelessChoice = Class.forName("com.bkarmor.Appearance$Choice").getConstructor(boolean.class, boolean.class, int.class).newInstance(true, false, 0);
            } catch (ReflectiveOperationException | LinkageError incompatibleApi) {
                bks$capelessChoice = null;
            }
        }
        // setReturnValue also cancels the getter, so bk-armor's own lookup is skipped for
        // invaders.
        if (bks$capelessChoice != null) callback.setReturnValue(bks$capelessChoice);
    }
}
