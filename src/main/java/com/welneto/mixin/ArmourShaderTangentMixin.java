/*
 * Avoids recomputing a smooth tangent while an armour draw is active. The head injector asks the
 * polygon's ArmourTangentCache and returns its value on a hit. The return injector stores the
 * tangent the method produced. Both do nothing outside an active scope or when the polygon does
 * not implement the cache.
 */
package com.welneto.mixin;

import com.welneto.client.ArmourShaderScope;
import com.welneto.client.ArmourTangentCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inside an armour shader scope, reuses the tangent already computed for the
 * current polygon when the normal bits match exactly, and remembers each newly
 * computed tangent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.vertices.NormalHelper", remap = false)
public abstract class ArmourShaderTangentMixin
{
    /**
     * Coerce lets the polygon arrive as Object, so no compile-time reference to TriView is needed.
     * require = 0 lets loading continue if the method is absent.
     */
    @Inject(method = "computeTangentSmooth(FFFLnet/irisshaders/iris/vertices/views/TriView;)I",
        at = @At("HEAD"), cancellable = true, require = 0)
    private static void bks$reuseTangent(float nx, float ny, float nz, @Coerce Object polygon,
                                         CallbackInfoReturnable<Integer> cir)
    {
        if (ArmourShaderScope.active() && polygon instanceof ArmourTangentCache cache)
        {
            long cached = cache.bks$findTangent(nx, ny, nz);
            // Bit 32 is the hit flag and the low 32 bits hold the tangent. For example,
            // 0x1_0000_00FF is a hit with tangent 0xFF, and 0 is a miss. The int cast drops the
            // flag.
            if ((cached & 0x1_0000_0000L) != 0)
            {
                cir.setReturnValue((int) cached);
            }
        }
    }

    @Inject(method = "computeTangentSmooth(FFFLnet/irisshaders/iris/vertices/views/TriView;)I",
        at = @At("RETURN"), require = 0)
    private static void bks$rememberTangent(float nx, float ny, float nz, @Coerce Object polygon,
                                            CallbackInfoReturnable<Integer> cir)
    {
        if (ArmourShaderScope.active() && polygon instanceof ArmourTangentCache cache)
        {
            cache.bks$storeTangent(nx, ny, nz, cir.getReturnValueI());
        }
    }
}
