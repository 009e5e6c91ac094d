package com.welneto.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Weapons and tools in item frames, drawn at the scale of the view a player holds them in instead of the
 * small frame view. Maps and other items keep the vanilla frame render.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders", value = Dist.CLIENT)
public final class NaturalFrameItems {

    /**
     * Items drawn at the hand size inside item frames: tiered tools and weapons, bows and crossbows, and
     * tridents.
     */
    public static boolean fullSize(ItemStack stack) {
        return stack.m_41720_() instanceof TieredItem
                || stack.m_41720_() instanceof ProjectileWeaponItem
                || stack.m_41720_() instanceof TridentItem;
    }

    /**
     * The largest axis of the framed item's hand-view scale, at least 1.
     */
    public static double renderMargin(ItemFrame frame) {
        // The frame's own item, with no entity and the frame id as the seed.
        var scale = Minecraft.m_91087_().m_91291_()
                .m_174264_(frame.m_31822_(), frame.m_9236_(), null, frame.m_19879_())
                .m_7442_().m_269404_(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).f_111757_;
        // The floor of 1 keeps a small item from shrinking the margin. For example, a scale of
        // (1.7, 1.7, 0.85) gives 1.7.
        return Math.max(1.0f, Math.max(scale.x(), Math.max(scale.y(), scale.z())));
    }

    @SubscribeEvent
    public static void render(RenderItemInFrameEvent event) {
        ItemStack stack = event.getItemStack();
        // The event stays uncancelled here, so empty stacks, maps and other items keep the vanilla
        // frame render.
        if (stack.m_41619_() || stack.m_41720_() instanceof MapItem || !fullSize(stack)) {
            return;
        }
        ItemFrame frame = event.getItemFrameEntity();
        ItemRenderer items = Minecraft.m_91087_().m_91291_();
        var scale = items.m_174264_(stack, frame.m_9236_(), null, frame.m_19879_())
                .m_7442_().m_269404_(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).f_111757_;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Pushed out from the frame by the item's depth, then scaled like the hand view.
        pose.m_85837_(0, 0, -(0.1875 - 0.0625 + 0.03125 * Math.max(1, scale.z())));
        pose.m_85841_(scale.x(), scale.y(), scale.z());
        // Glow item frames draw their item at full brightness.
        int light = frame.m_6095_() == EntityType.f_147033_ ? 0xF000F0 : event.getPackedLight();
        items.m_269128_(stack, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, pose,
                event.getMultiBufferSource(), frame.m_9236_(), frame.m_19879_());
        pose.m_85849_();
        // Cancelling stops the vanilla frame render from drawing the item a second time.
        event.setCanceled(true);
    }

    private NaturalFrameItems() {
    }
}
