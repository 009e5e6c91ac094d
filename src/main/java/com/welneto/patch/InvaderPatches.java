/*
 * Ties the invader entity type to Epic Fight, giving it a patch factory at registry time and the
 * biped armature during common setup.
 */
package com.welneto.patch;

import com.welneto.registry.InvaderEntities;

import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.gameasset.Armatures;

public final class InvaderPatches {
    private InvaderPatches() {
    }

    public static void register(EntityPatchRegistryEvent event) {
        // The lambda ignores its entity argument and returns the InvaderPatch constructor as the
        // factory.
        event.getTypeEntry().put(InvaderEntities.INVADER.get(), e -> InvaderPatch::new);
    }

    public static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> Armatures.registerEntityTypeArmature(InvaderEntities.INVADER.get(), Armatures.BIPED));
    }
}
