// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes (host class; not the real source).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

/** The render layer chosen for each block. */
public final class ItemBlockRenderTypes {
    public static final Map<Block, RenderType> LAYERS = new HashMap<>();

    private ItemBlockRenderTypes() {}

    public static void setRenderLayer(Block block, RenderType type) { LAYERS.put(block, type); }
}
