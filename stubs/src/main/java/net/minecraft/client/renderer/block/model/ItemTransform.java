// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransform (host class; not the real source).
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

/** How an item model is placed in one display context; only its scale is used. */
public class ItemTransform {
    public final Vector3f f_111757_ = new Vector3f(1, 1, 1);
}
