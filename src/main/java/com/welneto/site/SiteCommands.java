/*
 * Builds the "/camps" command tree, which registers camp sites, lists them, schedules and tunes
 * their resets, binds chest invasions and places refill chests. Each subcommand reads its
 * arguments from the Brigadier context and works on the SiteData of the command source's level, so
 * sites in one dimension are not visible from another. Most handlers do their work inside run,
 * which turns an IllegalArgumentException into an error message and a result of 0. Position
 * arguments are parsed before entering run, because their getter throws a checked
 * CommandSyntaxException that a Runnable cannot throw.
 */
package com.welneto.site;

import com.welneto.registry.InvaderBlocks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Admin-only command tree for registering and managing camp sites. */
public final class SiteCommands {

    /**
     * All subcommands hang off one "camps" literal, so the requires predicate on it also gates the
     * bare "/camps" usage message at the end.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("camps").requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("capture")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                            .then(Commands.m_82127_("full").executes(c -> capture(c, true)))
                            .then(Commands.m_82127_("encounters").executes(c -> capture(c, false)))))))
            .then(Commands.m_82127_("list").executes(c -> run(c, () -> {
                // Each site prints its mode, resident and container counts, and either an
                // in-progress notice when cursor is non-negative or the remaining time. Remaining
                // ticks are divided by 20 to give seconds and clamped at 0: a due time 2400 ticks
                // ahead shows 120 seconds, and an overdue site shows 0.
                SiteData data = SiteData.of(c.getSource().m_81372_());
                if (data.sites.isEmpty()) tell(c, "No reset locations registered in this dimension.");
                for (SiteData.Site site : data.sites.values()) tell(c, site.id + ": "
                    + (site.full ? "full" : "encounters") + ", " + site.residents.size()
                    + " bandits, " + site.chests.size() + " container blocks, "
                    + (site.cursor >= 0 ? "reset in progress"
                        : "due in " + Math.max(0L, (site.due - c.getSource().m_81372_().m_46467_()) / 20L) + " seconds"));
            })))
            .then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(c -> run(c, () -> {
                    // Setting due to the current game time makes the site due at once rather than
                    // resetting it here; the countdown in list then reads 0.
                    SiteData.Site s = site(c); s.due = c.getSource().m_81372_().m_46467_();
                    SiteData.of(c.getSource().m_81372_()).m_77762_();
                    tell(c, "Reset queued; waits for loaded chunks and no players within 16 blocks of the location.");
                }))))
            .then(Commands.m_82127_("interval")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(60, 604800))
                        .executes(c -> run(c, () -> {
                            // The argument type limits seconds to 60–604800, and the value is
                            // stored in ticks: 60 seconds becomes 1200. The next due time is
                            // recomputed from now, so any earlier countdown is discarded.
                            SiteData.Site s = site(c); s.interval = IntegerArgumentType.getInteger(c, "seconds") * 20L;
                            s.due = c.getSource().m_81372_().m_46467_() + s.interval;
                            SiteData.of(c.getSource().m_81372_()).m_77762_();
                            tell(c, "Reset interval updated; the new countdown starts now.");
                        })))))
            .then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(c -> run(c, () -> {
                    // The name is passed straight to SiteData.remove without the lookup that site
                    // performs, so the handling of an unknown name rests with remove.
                    SiteData.of(c.getSource().m_81372_()).remove(c.getSource().m_81372_(), StringArgumentType.getString(c, "name"));
                    tell(c, "Reset registration removed; existing buildings and residents remain.");
                }))))
            .then(Commands.m_82127_("invasion")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_()).executes(c -> {
                        BlockPos pos = BlockPosArgument.m_118242_(c, "pos");
                        return run(c, () -> {
                            SiteData.of(c.getSource().m_81372_()).bindInvasion(
                                c.getSource().m_81372_(), StringArgumentType.getString(c, "name"), pos);
                            tell(c, "Chest invasion bound to this location. Opening either half triggers once per reset, in survival/adventure mode.");
                        });
                    }))))
            .then(Commands.m_82127_("chest")
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                .executes(c -> chest(c, CampChestEntity.DEFAULT_LOOT))
                .then(Commands.m_82129_("loot_table", StringArgumentType.greedyString())
                    .executes(c -> {
                        // The greedy string takes the rest of the input as the ID, and a null
                        // parse result is reported as an invalid ID with a result of 0.
                        ResourceLocation table = ResourceLocation.m_135820_(
                            StringArgumentType.getString(c, "loot_table"));
                        if (table == null) { c.getSource().m_81352_(Component.m_237113_("Invalid loot table ID.")); return 0; }
                        return chest(c, table);
                    }))))
            .executes(c -> { tell(c, "/camps capture <name> <from> <to> full|encounters; chest <pos> [loot_table]; invasion <name> <chest_pos>; list; reset <name>; interval <name> <seconds>; remove <name>"); return 1; }));
    }

    /**
     * The full flag comes from the "full" or "encounters" literal that ends the capture branch.
     */
    private static int capture(CommandContext<CommandSourceStack> c, boolean full) throws CommandSyntaxException {
        BlockPos from = BlockPosArgument.m_118242_(c, "from");
        BlockPos to = BlockPosArgument.m_118242_(c, "to");
        return run(c, () -> {
            String name = StringArgumentType.getString(c, "name");
            // Names must be 1 to 64 characters of lowercase letters, digits, underscore, dot or
            // hyphen: "camp-1" passes, while "Camp" or a 65-character name is rejected through
            // run.
            if (!name.matches("[a-z0-9_.-]{1,64}"))
                throw new IllegalArgumentException("Use a short lowercase location name (letters, digits, _, . or -).");
            SiteData.Site s = SiteData.of(c.getSource().m_81372_()).capture(c.getSource().m_81372_(), name, from, to, full);
            tell(c, "Registered " + name + " with " + s.residents.size() + " bandits and "
                + s.chests.size() + " container blocks; resets every hour while the world runs."
                + (full ? " Full reset restores all blocks and inventories inside the selected boundary, including player changes."
                    : " Encounter reset changes assigned bandits and captured container positions only."));
        });
    }

    /**
     * Places a camp chest only into air, facing north, then configures its block entity with the
     * loot table, an empty string and a time 72000 ticks from now, which is 3600 seconds at the
     * 20-per-second rate used by interval. The cast assumes the block just placed carries a
     * CampChestEntity.
     */
    private static int chest(CommandContext<CommandSourceStack> c, ResourceLocation loot)
            throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.m_118242_(c, "pos");
        return run(c, () -> {
            ServerLevel level = c.getSource().m_81372_();
            if (!level.m_8055_(pos).m_60795_())
                throw new IllegalArgumentException("Choose an air block; this command does not replace existing blocks.");
            level.m_7731_(pos, InvaderBlocks.CAMP_CHEST.get().m_49966_()
                .m_61124_(CampChestBlock.f_51478_, Direction.NORTH), 3);
            ((CampChestEntity) level.m_7702_(pos)).configure(loot, "",
                level.m_46467_() + 72000L);
            tell(c, "Refill chest placed. Loot table: " + loot + ". Breaking it drops an ordinary chest. Capture the site after setting up its chests and bandits.");
        });
    }

    /**
     * Looks up the named site in the current level's data; an unknown name throws an
     * IllegalArgumentException, which run reports as a failure.
     */
    private static SiteData.Site site(CommandContext<CommandSourceStack> c) {
        SiteData.Site s = SiteData.of(c.getSource().m_81372_()).sites.get(
            StringArgumentType.getString(c, "name"));
        if (s == null) throw new IllegalArgumentException("Unknown location in this dimension.");
        return s;
    }

    private static void tell(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
    }

    /**
     * Returns 1 when work completes and 0 when it throws an IllegalArgumentException, whose
     * message goes to the source as an error; any other exception propagates to the dispatcher.
     */
    private static int run(CommandContext<CommandSourceStack> c, java.lang.Runnable work) {
        try { work.run(); return 1; } catch (IllegalArgumentException e) {
            c.getSource().m_81352_(Component.m_237113_(e.getMessage())); return 0;
        }
    }

    /**
     * Only the static members are used, so the class is never instantiated.
     */
    private SiteCommands() {}
}
