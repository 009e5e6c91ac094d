// Stand-in for Minecraft's net.minecraft.client.Screenshot (host class; not the real source).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Screenshots: nothing is rendered here, so no image is written; the result message says so. */
public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> result) {
        result.accept(Component.literal("No screenshot " + name + ": nothing is rendered"));
    }
}
