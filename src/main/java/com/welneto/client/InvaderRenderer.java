/*
 * Draws an invader as a player-shaped mob, switching between a wide-armed and a slim-armed player
 * model before each render. Armour is drawn by an armour layer built from separate inner and outer
 * humanoid models. The skin texture comes from InvaderSkins by the invader's skin id, and the name
 * label is drawn here in a tinted colour and left out beyond a fixed distance.
 */
package com.welneto.client;

import com.welneto.entity.InvaderEntity;
import com.welneto.entity.InvaderSkins;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Humanoid renderer with the wide or slim player model selected per invader. */
public class InvaderRenderer extends HumanoidMobRenderer<InvaderEntity, PlayerModel<InvaderEntity>> {
    private final PlayerModel<InvaderEntity> wide;
    private final PlayerModel<InvaderEntity> slim;

    public InvaderRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        // The superclass keeps the wide model passed to its constructor in f_115290_; holding it
        // here lets each render switch back to it after drawing a slim invader.
        this.wide = this.f_115290_;
        this.slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
    }

    @Override
    public void m_7392_(InvaderEntity invader, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // One renderer serves every invader, so the shared model field must be set before the
        // superclass render call reads it.
        f_115290_ = invader.slim() ? slim : wide;
        // Armour helmets hide the skin's hat layer.
        f_115290_.f_102809_.f_104207_ = !helmetCoversSkin(invader.m_6844_(EquipmentSlot.HEAD));
        super.m_7392_(invader, yaw, partialTicks, pose, buffers, light);
    }

    /**
     * An empty slot, or any head item that is not an ArmorItem, leaves the hat layer visible; the
     * flag is set again on every render, so the hat returns once the helmet is removed.
     */
    static boolean helmetCoversSkin(ItemStack headItem) {
        return headItem.m_41720_() instanceof ArmorItem;
    }

    @Override
    protected void m_7649_(InvaderEntity invader, Component name, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        // The distance is compared against 64 squared, so labels more than 64 blocks away are
        // skipped without taking a square root.
        if (this.f_114476_.m_114471_(invader) > 64d * 64d) return;
        int color = nameColour(name);
        MutableComponent text = name.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(color)));
        pose.m_85836_();
        pose.m_85837_(0d, invader.m_278726_(), 0d);
        pose.m_252781_(this.f_114476_.m_253208_());
        // The negative x and y scale turn the text upright and left to right in the camera-facing
        // pose, with one font pixel drawn as 0.025 of a block.
        pose.m_85841_(-0.025f, -0.025f, 0.025f);
        Font font = m_114481_();
        float centre = -font.m_92852_(text) / 2f;
        // nameColour returns plain RGB, so full alpha is added here; without it the text would be
        // transparent.
        font.m_272077_(text, centre, 0f, 0xFF000000 | color, false,
                pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        pose.m_85849_();
    }

    /**
     * Uses the name's own style colour, or 0xFF5555 when it has none. For example a white 0xFFFFFF
     * name becomes 0xFF5555, a 0x0000AA name becomes 0x55AAFF, and 0x55FF55 is kept unchanged.
     */
    private static int nameColour(Component name) {
        TextColor textColour = name.m_7383_().m_131135_();
        int colour = textColour == null ? 0xFF5555 : textColour.m_131265_();
        // White and black names fall back to red; dark blues are lightened for readability.
        if (colour == 0xFFFFFF || colour == 0x000000) return 0xFF5555;
        if (colour == 0x5555FF || colour == 0x0000AA) return 0x55AAFF;
        return colour;
    }

    @Override
    protected boolean m_6512_(InvaderEntity invader) {
        // The label shows only when m_20151_ holds for the invader and the superclass check also
        // passes.
        return invader.m_20151_() && super.m_6512_(invader);
    }

    @Override
    public ResourceLocation m_5478_(InvaderEntity invader) {
        return InvaderSkins.texture(invader.skin());
    }
}
