// Stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock (host class; not the real source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Only its type is tested for; this host places none of these blocks itself. */
public class IronBarsBlock extends Block {
    public IronBarsBlock(BlockBehaviour.Properties properties) { super(properties); }
}
