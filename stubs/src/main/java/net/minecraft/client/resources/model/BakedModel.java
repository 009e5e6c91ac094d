// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel (host class; not the real source).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

/** A model ready to draw; only its item transforms are asked for. */
@FunctionalInterface
public interface BakedModel {
    ItemTransforms m_7442_();
}
