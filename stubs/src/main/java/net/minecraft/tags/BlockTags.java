// Stand-in for Minecraft's net.minecraft.tags.BlockTags (host class; not the real source).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tags the mod asks about. Members: tag files on the classpath and entries bound by the block stand-ins. */
public final class BlockTags {
    private BlockTags() {}
    private static TagKey<Block> tag(String id) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation(id)); }

    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_13031_ = tag("slabs");
    public static final TagKey<Block> f_13030_ = tag("stairs");
    public static final TagKey<Block> f_13090_ = tag("wool");
    public static final TagKey<Block> f_13076_ = tag("fences");
}
