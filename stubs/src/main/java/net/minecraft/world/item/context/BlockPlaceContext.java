// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (host class; not the real source).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/**
 * A use that places a block: the block goes in the clicked block when that can be replaced,
 * else next to it on the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext c) {
        super(c.m_43725_(), c.m_43723_(), c.hand(), c.m_43722_(), c.hit());
        BlockPos clicked = c.m_8083_();
        this.replaceClicked = c.m_43725_().m_8055_(clicked).m_60629_(this);
        this.pos = replaceClicked ? clicked : clicked.m_121945_(c.m_43719_());
    }

    @Override public BlockPos m_8083_() { return pos; }

    /** Whether the target block can be replaced by the placed one. */
    public boolean canPlace() { return replaceClicked || m_43725_().m_8055_(pos).m_60629_(this); }
}
