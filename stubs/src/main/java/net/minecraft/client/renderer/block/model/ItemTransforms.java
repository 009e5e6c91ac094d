// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransforms (host class; not the real source).
package net.minecraft.client.renderer.block.model;

import net.minecraft.world.item.ItemDisplayContext;

/** An item model's transform for each display context; here one transform for all. */
public class ItemTransforms {
    public static final ItemTransforms NONE = new ItemTransforms(new ItemTransform());
    private final ItemTransform transform;

    public ItemTransforms(ItemTransform transform) { this.transform = transform; }

    public ItemTransform m_269404_(ItemDisplayContext context) { return transform; }
}
