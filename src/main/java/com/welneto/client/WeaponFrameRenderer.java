/*
 * Draws a weapon frame from two things: the frame item's baked model as the border, and the held
 * item scaled to its third-person hand size. Both are inside one pose level turned by the frame's
 * yaw. The inner state only selects which parts draw. The inherited render runs once that level is
 * popped.
 */
package com.welneto.client;

import com.welneto.display.WeaponFrameEntity;
import com.welneto.registry.InvaderItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a weapon frame: the frame item's model as the border, left out when the frame is invisible, and
 * the held item in front of it, both turned with the frame's yaw.
 */
public final class WeaponFrameRenderer extends EntityRenderer<WeaponFrameEntity> {

    private final ItemRenderer items;
    private final BlockRenderDispatcher blocks;

    public WeaponFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.m_174025_();
        this.blocks = context.m_234597_();
    }

    @Override
    public void m_7392_(WeaponFrameEntity frame, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Turns the border and the item by the entity's yaw, negated.
        pose.m_252781_(Axis.f_252436_.m_252977_(-frame.m_146908_()));

        // Invisibility hides only the border; the held item is still drawn below.
        if (!frame.m_20145_()) {
            pose.m_85836_();
            // Centres the model on X and Y only, leaving the border at the entity's depth.
            pose.m_85837_(-0.5, -0.5, 0);
            BakedModel border = items.m_174264_(
                    new ItemStack(InvaderItems.WEAPON_FRAME.get()), frame.m_9236_(), null, frame.m_19879_());
            // The null state and the white tint (1,1,1) draw the item's baked model with its own
            // colours.
            blocks.m_110937_().m_111067_(pose.m_85850_(), buffers.m_6299_(Sheets.m_110789_()),
                    null, border, 1f, 1f, 1f, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }

        if (!frame.m_31822_().m_41619_()) {
            // The held item sits in front of the border, turned in 45° steps by the frame's rotation.
            pose.m_85837_(0, 0, 0.09);
            // A rotation value r gives -45 + 45·r degrees: r=0 gives -45°, r=1 gives 0°, and r=3
            // gives 90°.
            pose.m_252781_(Axis.f_252403_.m_252977_(-45 + frame.m_31823_() * 45));
            BakedModel model = items.m_174264_(frame.m_31822_(), frame.m_9236_(), null, frame.m_19879_());
            // Only the scale of the third-person right-hand transform is used, so the item has
            // hand size but none of that view's offset or turn.
            var scale = model.m_7442_().m_269404_(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).f_111757_;
            pose.m_85841_(scale.x(), scale.y(), scale.z());
            // ItemDisplayContext.NONE adds no further display transform, so the scale above is the
            // only one applied.
            items.m_269128_(frame.m_31822_(), ItemDisplayContext.NONE,
                    light, OverlayTexture.f_118083_, pose, buffers, frame.m_9236_(), frame.m_19879_());
        }

        // The item's translate, turn and scale were applied without their own push, so this single
        // pop removes them together with the yaw.
        pose.m_85849_();
        // Called after the pop, with the pose it was given.
        super.m_7392_(frame, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(WeaponFrameEntity frame) {
        // The block atlas, shared with the border model.
        return TextureAtlas.f_118259_;
    }
}
