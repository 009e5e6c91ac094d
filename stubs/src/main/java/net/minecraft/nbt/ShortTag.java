// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (host class; not the real source).
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(TAG_SHORT, "SHORT");

    private ShortTag(short v) { super(v); }

    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte m_7060_() { return TAG_SHORT; }
}
