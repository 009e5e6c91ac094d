// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay (host class; not the real source).
package net.minecraft.client.gui.screens;

/** A loading overlay; the host never shows one. */
public abstract class Overlay {
}
