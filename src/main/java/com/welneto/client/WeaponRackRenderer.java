/*
 * Draws a weapon rack inside one pose level turned by the rack's yaw: the rack item's model first,
 * then each non-empty slot of three in its own pushed pose. Each slot is placed higher up by
 * index, turned by that slot's rotation, and scaled to its third-person hand size. The inherited
 * render runs after the outer pop.
 */
package com.welneto.client;

import com.welneto.display.WeaponRackEntity;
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

/** Renders a weapon rack: the rack item's model turned with the entity's yaw, and up to three weapons on it. */
public final class WeaponRackRenderer extends EntityRenderer<WeaponRackEntity> {

    private final ItemRenderer items;
    private final BlockRenderDispatcher blocks;

    public WeaponRackRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.m_174025_();
        this.blocks = context.m_234597_();
    }

    @Override
    public void m_7392_(WeaponRackEntity rack, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Everything turns with the rack's yaw; the rack model is centred on the entity.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-rack.m_146908_()));

        pose.m_85836_();
        // Shifts only X and Z, so the model's base stays at the entity's feet while it is centred
        // horizontally.
        pose.m_85837_(-0.5, 0, -0.5);
        BakedModel model = items.m_174264_(
                new ItemStack(InvaderItems.WEAPON_RACK.get()), rack.m_9236_(), null, rack.m_19879_());
        blocks.m_110937_().m_111067_(pose.m_85850_(), buffers.m_6299_(Sheets.m_110789_()),
                null, model, 1f, 1f, 1f, light, OverlayTexture.f_118083_);
        pose.m_85849_();

        // Three fixed slots, read by index, with empty ones skipped.
        for (int i = 0; i < 3; i++) {
            ItemStack weapon = rack.getWeapon(i);
            if (weapon.m_41619_()) {
                continue;
            }
            // Each slot gets its own push so that its offset, turn and scale don't carry into the
            // next slot. The heights come out as 0.40625, 1.03125 and 1.65625 for slots 0, 1 and
            // 2.
            pose.m_85836_();
            // Each slot sits 0.625 above the one below it, a little in front of the rack.
            pose.m_85837_(0, 0.40625 + i * 0.625, 0.0625);
            // Turned in 45° steps by the slot's rotation.
            pose.m_252781_(Axis.f_252403_.m_252977_(-45 + rack.getWeaponRotation(i) * 45));
            // The seed is the entity id plus the slot index, the same value the draw call uses, so
            // both lookups for a slot agree and the slots differ from one another.
            var scale = items.m_174264_(weapon, rack.m_9236_(), null, rack.m_19879_() + i)
                    .m_7442_().m_269404_(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).f_111757_;
            // Only the hand view's scale is applied, not its offset or turn.
            pose.m_85841_(scale.x(), scale.y(), scale.z());
            items.m_269128_(weapon, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_,
                    pose, buffers, rack.m_9236_(), rack.m_19879_() + i);
            pose.m_85849_();
        }

        // Pops the yaw level pushed at the start of the render.
        pose.m_85849_();
        // Called with the pose it was given, after every push has been popped.
        super.m_7392_(rack, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(WeaponRackEntity rack) {
        // The block atlas, matching the rack model above.
        return TextureAtlas.f_118259_;
    }
}
