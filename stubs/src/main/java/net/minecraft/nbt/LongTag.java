// Stand-in for Minecraft's net.minecraft.nbt.LongTag (host class; not the real source).
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(TAG_LONG, "LONG");

    private LongTag(long v) { super(v); }

    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public byte m_7060_() { return TAG_LONG; }
}
