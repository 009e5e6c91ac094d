// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (host class; not the real source).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A number tag: byte, short, int, long, float or double, told apart by its id. */
public abstract class NumericTag implements Tag {
    protected final Number value;

    protected NumericTag(Number value) { this.value = value; }

    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public byte getAsByte() { return value.byteValue(); }

    @Override public Tag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException {
        switch (m_7060_()) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }
    @Override public String toString() {
        return switch (m_7060_()) {
            case TAG_BYTE -> value + "b"; case TAG_SHORT -> value + "s"; case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f"; case TAG_DOUBLE -> value + "d"; default -> value.toString(); };
    }
    /**
     * Floats and doubles compare with Number.equals here, so NaN equals NaN, and 0.0 and -0.0
     * differ. The game's float and double tags compare the primitive values with ==.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.m_7060_() == m_7060_() && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
