// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation (host class; not the real source).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names one layer of an entity model, e.g. player#main. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override
    public String toString() { return model + "#" + layer; }
}
