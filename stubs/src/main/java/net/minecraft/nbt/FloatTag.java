// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (host class; not the real source).
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "FLOAT");

    private FloatTag(float v) { super(v); }

    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public byte m_7060_() { return TAG_FLOAT; }
}
