// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher (host class; not the real source).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

/** Holds the camera the renderers face: a position and an orientation. */
public class EntityRenderDispatcher {
    public double cameraX, cameraY, cameraZ;
    private final Quaternionf cameraOrientation = new Quaternionf();

    public double m_114471_(Entity entity) { return entity.distanceToSqr(cameraX, cameraY, cameraZ); }

    public Quaternionf m_253208_() { return cameraOrientation; }
}
