// Stand-in for Minecraft's net.minecraft.world.level.ClipContext (host class; not the real source).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another, and which shapes stop it. */
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final CollisionContext context;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }

    /** The shape of the block that stops the ray. */
    public VoxelShape m_45688_(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.OUTLINE ? state.m_60734_().m_5940_(state, level, pos, context) : state.m_60742_(level, pos, context);
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Fluids never stop a ray on this host (its world has none). */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
