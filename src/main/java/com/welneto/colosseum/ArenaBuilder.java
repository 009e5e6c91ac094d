/*
 * Places the bks_invaders:colosseum structure template so the given position lands 16 blocks in on
 * x and z and one block above the template origin, returning whether the template was found.
 */
package com.welneto.colosseum;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ArenaBuilder {
    private ArenaBuilder() {}

    /** Places the colosseum template offset from the given position; returns false if the template is missing. */
    public static boolean build(ServerLevel level, BlockPos feet) {
        // A null id is handled like a missing template.
        var id = ResourceLocation.m_135820_("bks_invaders:colosseum");
        var template = id == null ? Optional.<StructureTemplate>empty()
                : level.m_215082_().m_230407_(id);
        if (template.isEmpty()) return false;
        // E.g. feet at (100, 64, 200) puts the template origin at (84, 63, 184).
        BlockPos origin = feet.m_7918_(-16, -1, -16);
        template.get().m_230328_(level, origin, origin, new StructurePlaceSettings(),
                level.m_213780_(), 2);
        return true;
    }
}
