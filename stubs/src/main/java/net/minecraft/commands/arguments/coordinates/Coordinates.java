// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (host interface; not the real source).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source's position. */
public record Coordinates(double x, boolean rx, double y, boolean ry, double z, boolean rz) {
    public Vec3 m_6955_(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        return new Vec3(rx ? at.f_82479_ + x : x, ry ? at.f_82480_ + y : y, rz ? at.f_82481_ + z : z);
    }

    public BlockPos m_119568_(CommandSourceStack source) { return BlockPos.m_274446_(m_6955_(source)); }
}
