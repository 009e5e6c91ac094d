package com.welneto.client;

import com.welneto.colosseum.ColosseumMenu;
import com.welneto.lift.MineLifts;
import com.welneto.registry.InvaderEntities;
import com.welneto.registry.InvaderItems;
import com.welneto.registry.InvaderMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;

/**
 * Every client-only registration lives here. This class is referenced only behind a
 * {@code Dist.CLIENT} gate in {@link com.welneto.BksInvaders}, so it is never loaded on a
 * dedicated server. Nothing in this file may be imported by common code.
 */
public final class InvaderClient {

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type gets its own renderer constructor.
        event.registerEntityRenderer(InvaderEntities.INVADER.get(), InvaderRenderer::new);
        event.registerEntityRenderer(InvaderEntities.WEAPON_FRAME.get(), WeaponFrameRenderer::new);
        event.registerEntityRenderer(InvaderEntities.WEAPON_RACK.get(), WeaponRackRenderer::new);
        event.registerEntityRenderer(MineLifts.PLATFORM.get(), MineLiftRenderer::new);
    }

    /** Registers the patched renderer for invaders alongside the vanilla one. */
    public static void onAddPatchedRenderers(PatchedRenderersEvent.Add event) {
        // A patched renderer is built per entity type and has initLayerLast applied before being
        // handed to Epic Fight.
        event.addPatchedEntityRenderer(InvaderEntities.INVADER.get(),
                entityType -> new PInvaderRenderer(event.getContext(), entityType)
                        .initLayerLast(event.getContext(), entityType));
    }

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // LookModels.RELOAD is added as a client resource reload listener.
        event.registerReloadListener(LookModels.RELOAD);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Screen registration is deferred to the main thread. The cast holds only as long as
        // COLOSSEUM menus are ColosseumMenu instances.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                InvaderMenus.COLOSSEUM.get(),
                (menu, playerInventory, title) -> new ColosseumScreen(
                        (ColosseumMenu) menu, playerInventory, title)));
    }

    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // Colours come from InvaderItems.eggColor per layer, and only for INVADER_EGG.
        event.register((stack, layer) -> InvaderItems.eggColor(stack, layer),
                InvaderItems.INVADER_EGG.get());
    }

    /**
     * This class only holds static listeners and is never instantiated.
     */
    private InvaderClient() {}
}
