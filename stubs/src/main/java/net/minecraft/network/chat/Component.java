// Stand-in for Minecraft's net.minecraft.network.chat.Component (host interface; not the real source).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** literal text. */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    /** translatable: resolved from the lang strings, else the key. */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent empty() { return m_237113_(""); }

    Style m_7383_();
    List<Component> m_7360_();
    /** copy: a mutable copy with the same contents, style and siblings. */
    MutableComponent m_6881_();
    /** The text of this and its siblings, styles dropped. */
    String getString();

}
