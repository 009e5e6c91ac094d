// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions (host class; not the real source).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20378_;
    public final float width, height;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.width = width;
        this.f_20378_ = this.height = height;
        this.fixed = fixed;
    }

    public AABB m_20393_(Vec3 feet) { return m_20384_(feet.f_82479_, feet.f_82480_, feet.f_82481_); }

    public AABB m_20384_(double x, double y, double z) {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
}
