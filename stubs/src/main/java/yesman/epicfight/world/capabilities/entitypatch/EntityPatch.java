// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.EntityPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

/** Epic Fight's companion object of one entity. */
public abstract class EntityPatch<T extends Entity> {
    protected T original;

    /** Binds the patch to its entity (right after the factory made it). */
    public void onConstructed(T entity) { this.original = entity; }

    public T getOriginal() { return original; }

    public boolean isLogicalClient() { return original.m_9236_().f_46443_; }

    /** One tick, run by Epic Fight's tick handler. */
    public void tick() {}
}
