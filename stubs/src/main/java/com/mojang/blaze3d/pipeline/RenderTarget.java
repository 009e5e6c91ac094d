// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget (host class; not the real source).
package com.mojang.blaze3d.pipeline;

/** The window's frame buffer: only its size, as nothing is rendered. */
public class RenderTarget {
    public final int width, height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
