// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (host class; not the real source).
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "DOUBLE");

    private DoubleTag(double v) { super(v); }

    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
}
