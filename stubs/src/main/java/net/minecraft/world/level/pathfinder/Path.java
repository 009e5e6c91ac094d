// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path (host class; not the real source).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A walk made of block positions, followed one after another (the navigation here builds straight ones). */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    /** canReach: the last node is the target. */
    public boolean m_77403_() { return reached; }

    public boolean isDone() { return next >= nodes.size(); }
    public void advance() { next++; }
    public BlockPos getTarget() { return target; }

    /** The middle of the next node's floor, where the walker heads. */
    public Vec3 getNextEntityPos(Entity entity) {
        BlockPos p = nodes.get(Math.min(next, nodes.size() - 1));
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }
}
