// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (host class; not the real source).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(TAG_BYTE, "BYTE");

    private ByteTag(byte v) { super(v); }

    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public byte m_7060_() { return TAG_BYTE; }
}
