// Stand-in for Minecraft's net.minecraft.core.Direction (host class; not the real source).
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int sx, sy, sz, data2d;

    Direction(int sx, int sy, int sz, int data2d) { this.sx = sx; this.sy = sy; this.sz = sz; this.data2d = data2d; }

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    public int m_122429_() { return sx; }
    public int m_122430_() { return sy; }
    public int m_122431_() { return sz; }
    public int getStepX() { return m_122429_(); }
    public int getStepZ() { return m_122431_(); }
    public Vec3i m_122436_() { return new Vec3i(sx, sy, sz); }

    /** get2DDataValue: SOUTH 0, WEST 1, NORTH 2, EAST 3; -1 for UP/DOWN. */
    public int m_122416_() { return data2d; }
    public static Direction m_122407_(int v) { return BY_2D[Math.abs(v % 4)]; }
    /** toYRot: degrees of yaw facing this way. */
    public float m_122435_() { return (data2d & 3) * 90; }

    public Direction m_122424_() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }
    /** getClockWise around Y (seen from above): NORTH, EAST, SOUTH, WEST. */
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getClockWise() { return m_122427_(); }
    public Direction m_122428_() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    public Axis m_122434_() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }
    public Axis getAxis() { return m_122434_(); }

    public String m_122433_() { return name().toLowerCase(Locale.ROOT); }
    @Override public String m_7912_() { return m_122433_(); }
    @Override public String toString() { return m_122433_(); }

    public enum Axis implements StringRepresentable {
        /**
         * Axis keeps the enum's toString, so X prints as X, where the game's Axis prints its
         * lower-case name.
         */
        X, Y, Z;
        public boolean m_122478_() { return this == Y; }
        public boolean m_122479_() { return this != Y; }
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
