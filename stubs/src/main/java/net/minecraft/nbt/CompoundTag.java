// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (host class; not the real source).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named tags. Getters answer a default (0, "", empty) when the key is missing or of another type. */
public class CompoundTag implements Tag {
    public static final TagType<CompoundTag> f_128326_ = new TagType<>(TAG_COMPOUND, "COMPOUND");
    /**
     * Keys keep insertion order here, so key sets, binary writes and toString follow the order of
     * the first put. The game backs this with a hash map, whose order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void m_128359_(String key, String v) { m_128365_(key, StringTag.m_129297_(v)); }
    public void m_128405_(String key, int v) { m_128365_(key, IntTag.m_128679_(v)); }
    public void m_128356_(String key, long v) { m_128365_(key, LongTag.valueOf(v)); }
    public void m_128347_(String key, double v) { m_128365_(key, DoubleTag.m_128500_(v)); }
    public void m_128350_(String key, float v) { m_128365_(key, FloatTag.valueOf(v)); }
    public void m_128344_(String key, byte v) { m_128365_(key, ByteTag.valueOf(v)); }
    public void m_128376_(String key, short v) { m_128365_(key, ShortTag.valueOf(v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    public void m_128385_(String key, int[] v) { m_128365_(key, new IntArrayTag(v)); }
    public void m_128408_(String key, List<Integer> v) { m_128385_(key, v.stream().mapToInt(Integer::intValue).toArray()); }
    public void m_128388_(String key, long[] v) { m_128365_(key, new LongArrayTag(v)); }
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        m_128385_(key, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public Tag m_128423_(String key) { return tags.get(key); }
    /** getTagType: the id of the tag under the key, 0 when missing. */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** contains(key, type); type 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        int id = m_128435_(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0F : n.getAsFloat(); }
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0D : n.getAsDouble(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList: the list when its elements have that type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4; }
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public Set<String> m_128431_() { return tags.keySet(); }
    public int m_128440_() { return tags.size(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public void m_128473_(String key) { tags.remove(key); }

    @Override public byte m_7060_() { return TAG_COMPOUND; }
    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    // Mojang spellings (the client screens use these)
    public Tag put(String key, Tag v) { return m_128365_(key, v); }
    public void putString(String key, String v) { m_128359_(key, v); }
    public void putInt(String key, int v) { m_128405_(key, v); }
    public void putLong(String key, long v) { m_128356_(key, v); }
    public void putFloat(String key, float v) { m_128350_(key, v); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public boolean contains(String key) { return m_128441_(key); }
    public boolean contains(String key, int type) { return m_128425_(key, type); }
    public int getInt(String key) { return m_128451_(key); }
    public float getFloat(String key) { return m_128457_(key); }
    public double getDouble(String key) { return m_128459_(key); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public String getString(String key) { return m_128461_(key); }
    public int[] getIntArray(String key) { return m_128465_(key); }
    public CompoundTag getCompound(String key) { return m_128469_(key); }
    public ListTag getList(String key, int type) { return m_128437_(key, type); }
    public Set<String> getAllKeys() { return m_128431_(); }

    /**
     * Keys are printed in map order here. The game's SNBT printer sorts the keys before printing
     * them.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
