/*
 * Registers on the client, during mod loading, the standard chest renderer for the camp chest
 * block entity type, so camp chests draw with the same model and lid animation as ordinary chests.
 */
package com.welneto.site;

import com.welneto.registry.InvaderBlockEntities;

import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CampChestClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(InvaderBlockEntities.CAMP_CHEST.get(), ChestRenderer::new);
    }
}
