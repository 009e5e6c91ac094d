// Stand-in for Forge's net.minecraftforge.client.event.RenderItemInFrameEvent (host class; not the real source).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus when an item frame is about to draw its item; cancelling skips the default drawing. */
@Cancelable
public class RenderItemInFrameEvent extends Event {
    private final ItemStack stack;
    private final ItemFrame frame;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int packedLight;

    public RenderItemInFrameEvent(ItemFrame frame, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        this.stack = frame.m_31822_();
        this.frame = frame;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
    }

    public ItemStack getItemStack() { return stack; }

    public ItemFrame getItemFrameEntity() { return frame; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return packedLight; }
}
