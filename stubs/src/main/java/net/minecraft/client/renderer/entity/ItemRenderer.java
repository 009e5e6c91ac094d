// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer (host class; not the real source).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item models and drawing. No item model files are loaded: every item has the model without transforms. */
public class ItemRenderer {
    private static final BakedModel PLAIN = () -> ItemTransforms.NONE;

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) { return PLAIN; }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {}
}
