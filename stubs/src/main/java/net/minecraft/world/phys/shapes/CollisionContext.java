// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (host interface; not the real source).
package net.minecraft.world.phys.shapes;

/** Who a collision shape is asked for (shapes here do not depend on it). */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext m_82749_() { return EMPTY; }
    /** of(entity). */
    static CollisionContext m_82750_(net.minecraft.world.entity.Entity entity) { return EMPTY; }
}
