/*
 * Registers an operator command that spawns a named encounter from the roster in front of the
 * calling player. The single-word name is suggested from the roster's ids and looked up before
 * anything else. The command then picks a point ahead of the player and scans a short vertical
 * column for a spot an entity can stand in. It spawns the encounter there, facing the player. It
 * returns 1 on a spawn and 0 on an unknown name, no floor, or a failed spawn.
 */
package com.welneto.command;

public final class EncounterCommands {

    /** {@code /invader encounter <name>} - suggests names from the roster and spawns that encounter
     * five blocks ahead of the player. */
    public static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
        // Sources must pass the permission check at level 2 to see or run any part of the command.
        d.register(net.minecraft.commands.Commands.m_82127_("invader").requires(s -> s.m_6761_(2))
            .then(net.minecraft.commands.Commands.m_82127_("encounter")
                .then(net.minecraft.commands.Commands.m_82129_("name",
                        com.mojang.brigadier.arguments.StringArgumentType.word())
                    .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(
                            com.welneto.invader.EncounterRoster.ids(), b))
                    .executes(c -> {
                        var source = c.getSource();
                        String id = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "name");
                        var profile = com.welneto.invader.EncounterRoster.get(id);
                        // An id not in the roster is reported back and the command ends before any
                        // world lookup.
                        if (profile == null) {
                            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Unknown encounter: " + id));
                            return 0;
                        }
                        net.minecraft.server.level.ServerPlayer player = source.m_81375_();
                        // Scaling the look vector by zero on y keeps the target at the player's
                        // feet height. Because the look vector has unit length, the horizontal
                        // reach shrinks with pitch: looking 60 degrees down gives a horizontal
                        // part of 0.5, so the target is 2.5 blocks out.
                        net.minecraft.world.phys.Vec3 at = player.m_20182_().m_82549_(
                                player.m_20154_().m_82542_(5.0, 0.0, 5.0));
                        // Search from three blocks above to three below for a clear two-high
                        // column with a floor under it.
                        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274446_(at);
                        // The scan runs top-down, so the highest qualifying foot position wins,
                        // and the first match ends the command.
                        for (int dy = 3; dy >= -3; dy--) {
                            net.minecraft.core.BlockPos foot = pos.m_7918_(0, dy, 0);
                            // A match needs three things: the block below passes the floor test,
                            // and the foot and head blocks both have empty collision shapes.
                            if (source.m_81372_().m_8055_(foot.m_7495_()).m_60838_(source.m_81372_(), foot.m_7495_())
                                    && source.m_81372_().m_8055_(foot).m_60812_(source.m_81372_(), foot).m_83281_()
                                    && source.m_81372_().m_8055_(foot.m_7494_()).m_60812_(source.m_81372_(), foot.m_7494_()).m_83281_()) {
                                com.welneto.entity.InvaderEntity spawned = com.welneto.invader.EncounterRoster.spawn(
                                        source.m_81372_(), net.minecraft.world.phys.Vec3.m_82539_(foot),
                                        player.m_146908_() + 180.0f, id);
                                if (spawned != null) {
                                    // The label shows the rank when it is above zero and the tier
                                    // otherwise, so rank 3 gives "A3" while rank 0 with tier 2
                                    // gives "T2"; false keeps the message from being broadcast to
                                    // other operators.
                                    source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                            profile.name() + " — " + (profile.rank() > 0 ? "A" + profile.rank() : "T" + profile.tier())), false);
                                }
                                return spawned != null ? 1 : 0;
                            }
                        }
                        // Reached only when all seven heights, from +3 to -3, fail the checks.
                        source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No clear floor five blocks ahead."));
                        return 0;
                    }))));
    }

    private EncounterCommands() {}
}
