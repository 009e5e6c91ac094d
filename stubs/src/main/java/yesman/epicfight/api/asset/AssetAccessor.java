// Stand-in for Epic Fight's yesman.epicfight.api.asset.AssetAccessor (host class; not the real source).
package yesman.epicfight.api.asset;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A named handle to an asset (animation, armature, mesh). */
public interface AssetAccessor<O> extends Supplier<O> {
    @Override
    O get();

    ResourceLocation registryName();

    /** A plain accessor for an asset made once. */
    static <O> AssetAccessor<O> of(ResourceLocation id, O value) {
        return new AssetAccessor<>() {
            public O get() { return value; }
            public ResourceLocation registryName() { return id; }
            @Override public String toString() { return String.valueOf(id); }
        };
    }
}
