// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (host interface; not the real source).
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
