// Stand-in for Minecraft's net.minecraft.nbt.StringTag (host class; not the real source).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    public static final TagType<StringTag> f_129288_ = new TagType<>(TAG_STRING, "STRING");
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String s) { return new StringTag(s); }
    public static StringTag valueOf(String s) { return m_129297_(s); }

    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    /** Quotes a string the SNBT way. */
    public static String quote(String s) {
        // Always wraps the text in double quotes. The game switches to single quotes when the
        // first quote char inside is a double quote: say "hi" prints as 'say "hi"' there, but as
        // "say \"hi\"" here.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
    @Override public String toString() { return quote(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
}
