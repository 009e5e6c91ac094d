// Stand-in for Minecraft's net.minecraft.nbt.IntTag (host class; not the real source).
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public static final TagType<IntTag> f_128670_ = new TagType<>(TAG_INT, "INT");

    private IntTag(int v) { super(v); }

    public static IntTag m_128679_(int v) { return new IntTag(v); }

    @Override public byte m_7060_() { return TAG_INT; }
}
