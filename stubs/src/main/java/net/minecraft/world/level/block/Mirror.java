// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror (host enum; not the real source).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A mirror across the x axis (LEFT_RIGHT flips north and south) or the z axis (FRONT_BACK flips east and west). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    private Direction.Axis flipped() { return this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null; }

    /** getRotation: the rotation that has the same effect on this facing. */
    public Rotation m_54846_(Direction d) { return d.m_122434_() == flipped() ? Rotation.CLOCKWISE_180 : Rotation.NONE; }

    /** mirror: the facing seen in the mirror. */
    public Direction m_54848_(Direction d) { return d.m_122434_() == flipped() ? d.m_122424_() : d; }
}
