// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils (host class; not the real source).
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;
import java.util.Optional;

public final class NbtUtils {
    private NbtUtils() {}

    /** writeBlockState: {Name: "<block id>", Properties: {<name>: "<value>"...}}. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) props.m_128359_(e.getKey().m_61708_(), name(e.getKey(), e.getValue()));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** readBlockState: the named block's state with the saved properties; air when the block is unknown. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        // A name that can't be parsed gives air here. The game builds the id with the
        // ResourceLocation constructor, which throws on such a name.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<Block> block = id == null ? Optional.empty() : blocks.get(ResourceKey.m_135785_(Registries.BLOCK, id)).map(h -> h.m_203334_());
        if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = block.get().m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            Property<?> p = block.get().m_49965_().m_61081_(key);
            if (p != null) state = with(state, p, props.m_128461_(key));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        Optional<T> v = p.m_6215_(value);
        // A value the property can't parse keeps the state unchanged, without a word. The game
        // also keeps the state, but logs a warning.
        return v.isPresent() ? state.m_61124_(p, v.get()) : state;
    }
}
