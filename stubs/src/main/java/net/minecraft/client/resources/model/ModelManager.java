// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager (host class; not the real source).
package net.minecraft.client.resources.model;

/** Holds the baked models; none are loaded here. */
public class ModelManager {
}
