// Stand-in for Minecraft's net.minecraft.client.model.EntityModel (host class; not the real source).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's model; nothing is drawn here. */
public abstract class EntityModel<T extends Entity> {
}
