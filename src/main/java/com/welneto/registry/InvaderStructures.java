/*
 * Registers the tourney structure type under bks_invaders, so world generation can decode
 * TourneyStructure through its codec.
 */
package com.welneto.registry;

import com.welneto.colosseum.TourneyStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Registers the tourney structure type. */
public final class InvaderStructures {

    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.f_256938_, "bks_invaders");

    /**
     * The outer lambda is the registry supplier; the inner lambda is the StructureType itself,
     * whose single method returns TourneyStructure.CODEC.
     */
    public static final RegistryObject<StructureType<TourneyStructure>> TOURNEY =
            TYPES.register("tourney", () -> () -> TourneyStructure.CODEC);

    private InvaderStructures() {}
}
