package com.welneto.mixin;

import com.welneto.client.ArmourTangentCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the last tangent computed for the current polygon together with
 * the exact normal bits it was computed for.
 *
 * setup starts a new polygon and clears the entry. Until setup has been seen
 * at least once, nothing is stored.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.vertices.BufferBuilderPolygonView", remap = false)
public abstract class ArmourShaderPolygonMixin implements ArmourTangentCache
{
    /**
     * Stays false until setup has run once, so nothing is cached before the first polygon can
     * clear it.
     */
    @Unique private boolean bks$setupSeen;
    @Unique private boolean bks$valid;
    @Unique private int bks$nx;
    @Unique private int bks$ny;
    @Unique private int bks$nz;
    @Unique private int bks$tangent;

    @Inject(method = "setup(J[JII)V", at = @At("HEAD"), require = 0)
    private void bks$newPolygon(CallbackInfo ci)
    {
        bks$setupSeen = true;
        bks$valid = false;
    }

    @Override
    public long bks$findTangent(float nx, float ny, float nz)
    {
        // Raw bits are compared, so 0.0f and -0.0f never match each other. Bit 32 is a found flag
        // and the low 32 bits hold the tangent. For example, tangent -1 gives 0x1_FFFF_FFFF, and a
        // miss gives 0L.
        return bks$valid
            && bks$nx == Float.floatToRawIntBits(nx)
            && bks$ny == Float.floatToRawIntBits(ny)
            && bks$nz == Float.floatToRawIntBits(nz)
            ? 0x1_0000_0000L | Integer.toUnsignedLong(bks$tangent) : 0L;
    }

    @Override
    public void bks$storeTangent(float nx, float ny, float nz, int tangent)
    {
        // Without a setup call, a stored entry would never be cleared between polygons.
        if (!bks$setupSeen)
        {
            return;
        }

        bks$nx = Float.floatToRawIntBits(nx);
        bks$ny = Float.floatToRawIntBits(ny);
        bks$nz = Float.floatToRawIntBits(nz);
        bks$tangent = tangent;
        bks$valid = true;
    }
}
