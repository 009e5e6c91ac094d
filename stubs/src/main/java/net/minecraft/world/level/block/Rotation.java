// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation (host enum; not the real source).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A quarter-turn rotation around the vertical axis. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** rotate: the horizontal direction turned by this rotation; vertical ones stay. */
    public Direction m_55954_(Direction d) {
        if (d.m_122434_().m_122478_()) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.m_122427_();
            case CLOCKWISE_180 -> d.m_122424_();
            case COUNTERCLOCKWISE_90 -> d.m_122428_();
        };
    }
}
