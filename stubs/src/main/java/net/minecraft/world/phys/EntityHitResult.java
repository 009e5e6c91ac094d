// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult (host class; not the real source).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray that met an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override public Type m_6662_() { return Type.ENTITY; }
}
