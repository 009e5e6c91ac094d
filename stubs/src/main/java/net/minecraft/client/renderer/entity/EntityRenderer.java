// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (host class; not the real source).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. Nothing is drawn here: render only runs the name-tag step. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.dispatcher;
        this.font = context.font;
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.getName(), pose, buffers, light);
    }

    protected boolean m_6512_(T entity) { return true; }

    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {}

    public Font m_114481_() { return font; }

    public abstract ResourceLocation m_5478_(T entity);
}
