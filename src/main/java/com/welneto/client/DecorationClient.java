/*
 * Assigns the m_110463_ render type to four decoration blocks during client setup, on the client
 * only.
 */
package com.welneto.client;

import com.welneto.BksInvaders;
import com.welneto.registry.InvaderBlocks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client render layer assignments for the cut-out Nightreign decoration blocks.
 */
@Mod.EventBusSubscriber(modid = BksInvaders.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DecorationClient {
    /**
     * The class annotation registers this static method, so no manual addListener call is needed.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client setup handlers can run off the main thread, so the render layer changes are
        // queued with enqueueWork to run on the main thread.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(InvaderBlocks.NIGHTREIGN_WALL_TORCH.get(),
                    RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(InvaderBlocks.LANTERN_BRACKET.get(),
                    RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(InvaderBlocks.CANDLE_STAND.get(),
                    RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(InvaderBlocks.SPRUCE_CUPBOARD.get(),
                    RenderType.m_110463_());
        });
    }
}
