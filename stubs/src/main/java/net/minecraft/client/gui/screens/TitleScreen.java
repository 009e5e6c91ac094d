// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen (host class; not the real source).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen: empty here. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title")); }
}
