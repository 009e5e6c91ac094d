/*
 * Registers the player-facing /invasion command and the operator /invader command tree, and
 * carries out their subcommands. Brigadier routes each subcommand to a lambda or a private
 * handler. The handlers share a few steps: they take the calling player, place new invaders six
 * blocks ahead on the flattened look direction, or find the nearest live invader within 48 blocks.
 * Every path sends chat feedback and returns 1 on success or 0 on failure, except a few listing
 * commands that return a count. The summoning helper spawnInvader is public, so callers outside
 * this command can also place invaders this way.
 */
package com.welneto.command;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import com.welneto.invasion.Director;
import com.welneto.pvp.DuelGoal;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class InvaderCommand {

    /**
     * Only static members exist, so no instance is ever made.
     */
    private InvaderCommand() {}

    /**
     * Called with the command registration event; encounter commands are registered on the same
     * dispatcher first, and then the two roots are added.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        EncounterCommands.register(d);

        // /invasion: the invasion status for the calling player.
        d.register(Commands.m_82127_("invasion")
                .executes(ctx -> {
                    // The player lookup fails the command when the source is not a player, such as
                    // the console, so /invasion needs a player.
                    var p = ctx.getSource().m_81375_();
                    ctx.getSource().m_288197_(() -> Director.status(p), false);
                    return 1;
                })
                // /invasion maker: opens the maker.
                .then(Commands.m_82127_("maker").executes(ctx -> {
                    // The second argument is passed as null, which opens the maker with nothing
                    // preselected.
                    com.welneto.maker.MakerServer.open(ctx.getSource().m_81375_(), null);
                    return 1;
                })));

        // Every /invader subcommand requires permission level 2, while /invasion above has no such
        // check; the tier argument is bounded to 1..10 by Brigadier before spawn runs.
        d.register(Commands.m_82127_("invader")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .then(Commands.m_82129_("weapon", StringArgumentType.word())
                                .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 10))
                                        .then(Commands.m_82129_("minds", StringArgumentType.greedyString())
                                                .executes(InvaderCommand::spawn)))))
                // The Bandit King (only inside the Grand Fort) or a camp leader.
                .then(Commands.m_82127_("bandit_king").executes(ctx -> spawnCampLeader(ctx, true)))
                .then(Commands.m_82127_("camp_leader").executes(ctx -> spawnCampLeader(ctx, false)))
                // Bandits: auto, stand, sit or sleep.
                .then(Commands.m_82127_("bandit")
                        .executes(ctx -> spawnBandit(ctx, "straight_sword"))
                        .then(Commands.m_82129_("weapon", StringArgumentType.word())
                                .executes(ctx -> spawnBandit(ctx, StringArgumentType.getString(ctx, "weapon")))
                                .then(Commands.m_82129_("activity", StringArgumentType.word())
                                        .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(
                                                java.util.List.of("auto", "stand", "sit", "sleep"), b))
                                        .executes(ctx -> spawnBandit(ctx,
                                                StringArgumentType.getString(ctx, "weapon"),
                                                StringArgumentType.getString(ctx, "activity"))))))
                // Builds the colosseum template around the player.
                .then(Commands.m_82127_("arena")
                        .then(Commands.m_82127_("build").executes(ctx -> {
                            var p = ctx.getSource().m_81375_();
                            // Builds at the player's block position in the player's own level;
                            // false means the template could not be used, which is reported and
                            // returns 0.
                            boolean ok = com.welneto.colosseum.ArenaBuilder.build(
                                    p.m_284548_(), p.m_20183_());
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                    ok ? "A colosseum around you: use its stone (north side) to open it."
                                       : "The colosseum template is missing."), false);
                            return ok ? 1 : 0;
                        })))
                // Lists the made invaders, or summons one by name.
                .then(Commands.m_82127_("made")
                        .executes(ctx -> {
                            // Reads the list of made invaders kept for the whole server, not for a
                            // single level; the command result is the list size, so an empty list
                            // returns 0.
                            java.util.List<com.welneto.invader.MadeInvader> all =
                                    com.welneto.invader.MadeInvaders.of(ctx.getSource().m_81377_()).all();
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                    all.isEmpty() ? "No made invaders in this world (/invasion maker)."
                                                  : all.size() + " made invaders:"), false);
                            for (var m : all) {
                                // Each entry is one chat line, indented under the header, with its
                                // owner's name.
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                        "  " + m.line() + " (by " + m.ownerName + ")"), false);
                            }
                            return all.size();
                        })
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(InvaderCommand::spawnMade)))
                // How the nearest invader reads you right now.
                .then(Commands.m_82127_("tags").executes(InvaderCommand::tags))
                // The nearest invader's kit of moves.
                .then(Commands.m_82127_("kit").executes(InvaderCommand::kit))
                // Duel tests.
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82127_("list").executes(ctx ->
                                DuelTests.list(ctx.getSource())))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> DuelTests.run(ctx.getSource(),
                                        ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "id")))))
                // The nearest invader's fight tally; save writes those of all loaded invaders.
                .then(Commands.m_82127_("stats").executes(InvaderCommand::stats)
                        .then(Commands.m_82127_("save").executes(InvaderCommand::statsSave)))
                // The decision log, written to logs/latest.log.
                .then(Commands.m_82127_("log")
                        .then(Commands.m_82127_("on").executes(ctx -> log(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> log(ctx, false))))
                // The self test; needs no player.
                .then(Commands.m_82127_("selftest").executes(ctx -> SelfTest.run(
                        ctx.getSource().m_81372_(),
                        line -> ctx.getSource().m_288197_(
                                () -> net.minecraft.network.chat.Component.m_237113_(line), false))))
                // The attack census: reads a few attacks a tick and reports when done.
                .then(Commands.m_82127_("census").executes(ctx -> {
                    // Start returns false while a census is still running, so a second call only
                    // reports that and returns 0; report lines go to the caller through the
                    // callback.
                    boolean started = com.welneto.pvp.Census.start(
                            ctx.getSource().m_81377_(), true,
                            line -> ctx.getSource().m_288197_(
                                    () -> net.minecraft.network.chat.Component.m_237113_(line), false));
                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                            started ? "Census started: it reads a few attacks a tick and reports when done."
                                    : "A census is already running."), false);
                    return started ? 1 : 0;
                })));
    }

    /** The Bandit King or a camp leader, six blocks ahead; the king only inside the Grand Fort. */
    private static int spawnCampLeader(CommandContext<CommandSourceStack> ctx, boolean king)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The spot is six blocks along the look direction with its vertical part dropped and
        // renormalized, at the player's height: looking north-east and down, (0.5, -0.7, 0.5)
        // becomes (0.707, 0, 0.707), then (4.24, 0, 4.24).
        net.minecraft.server.level.ServerPlayer player = ctx.getSource().m_81375_();
        net.minecraft.world.phys.Vec3 at = player.m_20182_()
                .m_82549_(player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(6.0));
        // The fort test is made at the target spot, not at the player, so a player standing at the
        // fort's edge can still be refused when looking outward.
        if (king && !com.welneto.invader.BanditKing.grandFortAt(
                player.m_284548_(), net.minecraft.core.BlockPos.m_274446_(at))) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("The Bandit King can only be summoned inside the Grand Fort."));
            return 0;
        }
        // The yaw is the player's plus 180 degrees, so the leader faces the summoner; a null
        // result returns 0 with no message.
        var leader = com.welneto.invader.BanditKing.spawn(
                player.m_284548_(), at, player.m_146908_() + 180f, king);
        if (leader == null) return 0;
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Summoned: ")
                .m_7220_(leader.summonDescription()), false);
        return 1;
    }

    /**
     * Without an activity argument the bandit gets "auto".
     */
    private static int spawnBandit(CommandContext<CommandSourceStack> ctx, String weapon)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return spawnBandit(ctx, weapon, "auto");
    }

    /** /invader bandit [weapon] [activity]: a bandit with the given activity. */
    private static int spawnBandit(CommandContext<CommandSourceStack> ctx, String weapon, String activity)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The word argument accepts any text and the suggestions only help typing, so the four
        // activities are checked here before anything is spawned.
        if (!java.util.List.of("auto", "stand", "sit", "sleep").contains(activity)) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("Activity: auto, stand, sit or sleep."));
            return 0;
        }
        var summoner = ctx.getSource().m_81375_();
        // A bandit is a tier 1 invader with a single DUELIST share of weight 1.0; the callback
        // runs before the entity is added to the level, so the bandit state is set before it
        // exists in the world.
        var bandit = spawnInvader(summoner, weapon, 1,
                java.util.List.of(new Personality.Share(
                        com.welneto.invader.Archetype.DUELIST, 1.0)),
                invader -> {
                    invader.makeBandit();
                    invader.banditLife().activity(activity);
                    // Anything but stand faces the way the summoner looks.
                    if (!activity.equals("stand")) {
                        // This overrides the facing that spawnInvader set (toward the summoner),
                        // turning the bandit the same way the summoner looks.
                        invader.m_146922_(summoner.m_146908_());
                    }
                });
        // Null means the entity could not be created.
        if (bandit == null) return 0;
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Bandit summoned."), false);
        return 1;
    }

    /** /invader made [name]: summon a made invader by name, dressed as made. */
    private static int spawnMade(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "name");
        // The lookup is by the full greedy name text; an unknown name gets an error that points to
        // the listing command.
        var m = com.welneto.invader.MadeInvaders.of(player.f_8924_).get(name);
        if (m == null) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("No made invader named " + name + " (/invader made lists them)."));
            return 0;
        }
        var world = player.m_284548_();
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(world);
        if (invader == null) return 0;
        // The same placement as spawnInvader: the look is flattened and normalized, then scaled to
        // six blocks, and the Y comes from the player.
        net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        net.minecraft.world.phys.Vec3 at = player.m_20182_().m_82549_(look.m_82490_(6.0));
        invader.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_, player.m_146908_() + 180f, 0.0f);
        // The made invader dresses the entity itself, and finishSpawn then stands in for the
        // rolled name and spawn setup that spawnInvader uses.
        m.dress(invader, world.m_213780_());
        invader.finishSpawn(world);
        invader.sendAfter(player);
        // Adding to the level comes last, after dressing and finishing, so the entity enters the
        // world fully set up.
        world.m_7967_(invader);
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Summoned: ")
                .m_130940_(net.minecraft.ChatFormatting.RED)
                .m_7220_(invader.summonDescription()), false);
        return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        ServerLevel world = player.m_284548_();

        String weapon = StringArgumentType.getString(ctx, "weapon");
        int tier = IntegerArgumentType.getInteger(ctx, "tier");
        String minds = StringArgumentType.getString(ctx, "minds");

        // Parses the comma-merged archetype text; an empty result means no known archetype was
        // found.
        List<Personality.Share> shares = Personality.parse(minds);
        if (shares.isEmpty()) {
            StringBuilder known = new StringBuilder();
            for (var a : com.welneto.invader.Archetype.ALL) {
                // Joins the known ids with ", ": the first id gets no separator, so ids a, b, c
                // give "a, b, c".
                known.append(known.length() == 0 ? "" : ", ").append(a.id());
            }
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("No archetype in '" + minds + "'. Try: " + known + " (merge with commas)."));
            return 0;
        }
        // No pre-add callback is given, so the invader is only dressed, set up and added.
        var invader = spawnInvader(player, weapon, tier, shares, null);
        if (invader == null) return 0;
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Summoned: ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(invader.summonDescription()), false);
        return 1;
    }

    /**
     * Summon one invader six blocks in front of a player, with a rolled name.
     * {@code before} runs on the invader before it is added to the level.
     */
    @Nullable
    public static InvaderEntity spawnInvader(ServerPlayer player, String weapon, int tier,
                                             List<Personality.Share> shares,
                                             @Nullable Consumer<InvaderEntity> before) {
        // A name that matches no family falls to OTHER, and then the raw text is used as an item
        // id.
        ServerLevel world = player.m_284548_();
        WeaponFamily family = WeaponFamily.byName(weapon);
        // A known family stands for its egg weapon; anything else is taken as an item id.
        String item = family != WeaponFamily.OTHER ? family.eggWeapon : weapon;
        // COLOSSAL picks one of its listed items at random, with an index from 0 to size-1 (3
        // items give 0, 1 or 2), and keeps the egg weapon when the list is empty.
        if (family == WeaponFamily.COLOSSAL) {
            java.util.List<String> items = com.welneto.invader.Arms.itemsOf("colossal");
            if (!items.isEmpty()) {
                item = items.get(world.m_213780_().m_188503_(items.size()));
            }
        }
        // Creation can return null, and then nothing is placed and the caller gets null.
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(world);
        if (invader == null) return null;

        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Only X and Z are offset, and Y is taken from the player on the next line; the yaw plus
        // 180 turns the invader to face the player.
        Vec3 at = player.m_20182_().m_82520_(look.f_82479_ * 6.0, 0.0, look.f_82481_ * 6.0);
        invader.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_, player.m_146908_() + 180.0f, 0.0f);
        // The name and title are rolled from the level's random source, and so is the weapon
        // dressing.
        var who = com.welneto.invader.InvaderIdentity.rollName(world.m_213780_());
        invader.dressAs(new Personality(shares, new Tier(tier)),
                InvaderEntity.weaponNamed(item), who.name(), who.title(), world.m_213780_());
        // Runs the standard spawn setup with the difficulty at the invader's block and the COMMAND
        // spawn type, before the callback, so the callback can override what this sets.
        invader.m_6518_(world, world.m_6436_(invader.m_20183_()), MobSpawnType.COMMAND, null, null);
        invader.sendAfter(player);
        if (before != null) {
            before.accept(invader);
        }
        // Added last, after the optional callback, which matches the contract in the doc comment.
        world.m_7967_(invader);
        return invader;
    }

    private static InvaderEntity nearest(net.minecraft.server.level.ServerPlayer player) {
        // The search area is the player's box grown by 48 in every axis, which is a cube and not a
        // sphere, and only entities that are alive count.
        var near = player.m_284548_().m_6443_(InvaderEntity.class,
                player.m_20191_().m_82400_(48.0), LivingEntity::m_6084_);
        InvaderEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (var e : near) {
            // Compares squared distances, which keeps the order without square roots; with the
            // strict less-than, the first of two equally near invaders wins.
            double dd = e.m_20280_(player);
            if (dd < bestD) { best = e; bestD = dd; }
        }
        // Null when no live invader is in the box; each caller reports "No invader within 48
        // blocks."
        return best;
    }

    /** /invader tags: how the nearest invader reads you right now. */
    private static int tags(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        InvaderEntity invader = nearest(player);
        if (invader == null) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("No invader within 48 blocks."));
            return 0;
        }
        // The summary comes from the tags of the invader's duel goal; an empty summary shows as
        // "(nothing yet)".
        var goal = invader.duelGoal();
        String summary = goal.tags.summary();
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_(invader.who() + " reads you as: " + (summary.isEmpty() ? "(nothing yet)" : summary)), false);
        return 1;
    }

    /** /invader kit: the nearest invader's kit, one line per move. */
    private static int kit(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        InvaderEntity invader = nearest(player);
        // The combat patch is looked up only when an invader was found, so a missing invader and
        // an invader without a patch both end with the same "no invader" error.
        yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch = invader == null ? null
                : yesman.epicfight.world.capabilities.EpicFightCapabilities.getEntityPatch(
                        invader, yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch.class);
        if (patch == null) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("No invader within 48 blocks."));
            return 0;
        }
        // The header gives the weapon family label, the grip and the charge range in ticks, such
        // as "charge 10-30 ticks".
        var kit = com.welneto.pvp.Kit.of(patch);
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_(kit.family.label + " (" + kit.grip + "), charge "
                        + kit.minCharge + "-" + kit.maxCharge + " ticks:")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        for (com.welneto.pvp.Move m : kit.all) {
            // Locale.ROOT keeps the decimal point a dot whatever the server locale is; the flags
            // are appended only when true, and the entry appears as " ->ENTRY" only when it is
            // neither CHAIN nor RESET.
            String line = String.format(java.util.Locale.ROOT,
                    "%s %s: contact %.2f-%.2f chain %.2f reach %.2f %s%s%s%s",
                    m.role, m.name(),
                    m.profile.contactStart, m.profile.contactEnd,
                    m.profile.chain, m.profile.reach, m.profile.sweep,
                    m.profile.longStagger ? " LONG" : "",
                    m.profile.jumpable() ? " jumpable" : "",
                    (m.entry != com.welneto.pvp.Move.Entry.CHAIN
                            && m.entry != com.welneto.pvp.Move.Entry.RESET)
                            ? " ->" + m.entry : "");
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_(line).m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** /invader stats: the nearest invader's fight tally, also written to disk. */
    private static int stats(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        InvaderEntity invader = nearest(player);
        if (invader == null) {
            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("No invader within 48 blocks."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_(invader.m_7755_().getString() + " - " + invader.who())
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        // Prints the tally's headline lines under a gold header with the entity name and the
        // invader's identity.
        for (String line : invader.tally().headline()) {
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(line)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        }
        // Saving always runs, tagged with the command text; the file name may be null, and then no
        // path line is shown.
        invader.tally().save("/invader stats");
        String file = invader.tally().file();
        if (file != null) {
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_("Written: bks_invaders/fights/" + file + ".txt (and .events.tsv)")
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /** /invader stats save: write every loaded invader's fight record to the disk. */
    private static int statsSave(CommandContext<CommandSourceStack> ctx) {
        int n = 0;
        // Walks every loaded level and every entity in it, and saves each invader found, wherever
        // the players are.
        for (var level : ctx.getSource().m_81377_().m_129785_()) {
            for (var e : level.m_8583_()) {
                if (e instanceof InvaderEntity invader) {
                    invader.tally().save("/invader stats save");
                    n++;
                }
            }
        }
        // The count is copied to a final local because the feedback lambda cannot capture n, which
        // changes in the loop.
        int saved = n;
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Wrote the fight records of " + saved + " invader(s) to bks_invaders/fights/."), false);
        return saved;
    }

    /** Forces the duel decision log on or off. */
    private static int log(CommandContext<CommandSourceStack> ctx, boolean on) {
        // A static flag, so the setting applies to every duel goal on the server until it is
        // changed again.
        DuelGoal.forceLog = on;
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "Invader decision log " + (on ? "ON (logs/latest.log, lines starting [duel)"
                                              : "off")), false);
        return 1;
    }
}
