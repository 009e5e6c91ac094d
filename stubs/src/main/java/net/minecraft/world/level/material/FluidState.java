// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (host class; not the real source).
package net.minecraft.world.level.material;

/** The fluid in a block. This host's world holds no fluids, so every block answers the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);

    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    public boolean m_76178_() { return empty; }
}
