// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (host class; not the real source).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text a widget shows on hover. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }
}
