// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (host class; not the real source).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field: holds its value up to a maximum length and tells its responder of each change. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void m_94199_(int max) {
        maxLength = max;
        if (value.length() > max) m_94144_(value);
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** Typing goes in only while the box is shown and focused; past the maximum length it is dropped. */
    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isShown() || !m_93696_() || value.length() >= maxLength) return false;
        m_94144_(value + c);
        return true;
    }
}
