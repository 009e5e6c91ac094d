// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent (host class; not the real source).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** A renderer that render layers hang off. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
}
