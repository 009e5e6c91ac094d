/*
 * Development checks switched on by JVM system properties, entered through onServerStarted,
 * startDuel and tickDuel. run spawns one invader and, for each weapon family but OTHER, equips
 * that family's egg weapon against three offhands, reads a Kit from its Epic Fight patch and
 * reports every move's timings and jump verdicts to the given consumer. The self-duel path keeps
 * its state in static fields: startDuel fills duelQueue, nextDuel spawns a West and East pair on a
 * shared floor and aims each at the other, and tickDuel counts ticks, logs the pair every 20 and
 * starts the next duel once one side dies or time runs out. arenaTest builds a colosseum and logs
 * whether Arena.find and the worldgen registries see it.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Arena;
import com.welneto.colosseum.ArenaBuilder;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import com.welneto.pvp.AttackProfile;
import com.welneto.pvp.DuelGoal;
import com.welneto.pvp.ErBridge;
import com.welneto.pvp.InvaderJump;
import com.welneto.pvp.Kit;
import com.welneto.pvp.Move;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** dev harness, runs on server start when the relevant property is set. */
public final class SelfTest {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private SelfTest() {
    }

    /** spawns one invader, hands it each weapon family in turn and reports the moves it reads. */
    public static int run(ServerLevel level, Consumer<String> out) {
        BlockPos at = level.m_220360_();
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(level);
        // A null invader ends the run with 0, so the caller logs zero kits read.
        if (invader == null) {
            out.accept("could not create an invader");
            return 0;
        }
        // Adding 0.5 to x and z centres the invader on the block, one block above at.
        invader.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + 1.0, at.m_123343_() + 0.5, 0.0F, 0.0F);
        // Starts as a tier-5 duelist with the greatsword egg weapon; the loop below replaces the
        // mainhand for every family, so this weapon only counts during the finalize call that
        // follows.
        invader.dressAs(Personality.of(Archetype.DUELIST, 5),
            InvaderEntity.weaponNamed(WeaponFamily.GREATSWORD.eggWeapon), "Selftest", "", level.m_213780_());
        // Finalizes before the entity is added to the level, the same order spawnFor keeps through
        // FINALIZE_HOOK.
        invader.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        level.m_7967_(invader);
        // Counts families whose three offhand variants all reported; a throw partway keeps the
        // count of families already finished.
        int ok = 0;
        try {
            for (WeaponFamily family : WeaponFamily.values()) {
                if (family == WeaponFamily.OTHER) {
                    continue;
                }
                invader.m_8061_(EquipmentSlot.MAINHAND, InvaderEntity.weaponNamed(family.eggWeapon));
                // The patch is fetched again after each mainhand swap; if it is missing, the whole
                // run returns 0 even when earlier families passed, and the finally block still
                // removes the invader.
                LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(invader, LivingEntityPatch.class);
                if (patch == null) {
                    out.accept("no Epic Fight patch on the invader");
                    return 0;
                }
                // empty offhand, a shield, and a second copy of the weapon
                ItemStack[] offhands = {ItemStack.f_41583_, new ItemStack(Items.f_42740_),
                    InvaderEntity.weaponNamed(family.eggWeapon)};
                for (ItemStack offhand : offhands) {
                    invader.m_8061_(EquipmentSlot.OFFHAND, offhand.m_41777_());
                    // The Kit is read after each offhand change, so its grip reflects that
                    // offhand.
                    Kit kit = Kit.of(patch);
                    out.accept(String.format(Locale.ROOT, "%s (%s) as %s, %s: %d lights, dash %s, jump %s, crouch %s, heavy %s/%s, run %s, air %s, charge %d-%d",
                        family.label, family.eggWeapon, kit.family, kit.grip, kit.lights.size(),
                        kit.dash != null, kit.jump != null, kit.crouch != null, kit.heavy != null, kit.heavySecond != null, kit.runHeavy != null, kit.airHeavy != null,
                        kit.minCharge, kit.maxCharge));
                    for (Move move : kit.all) {
                        StringBuilder phases = new StringBuilder();
                        // Joins each open/close pair with commas, e.g. "0.10-0.30,0.50-0.70"; the
                        // loop is bounded by open's length and indexes close with the same i.
                        for (int i = 0; i < move.profile.open.length; i++) {
                            phases.append(String.format(Locale.ROOT, "%s%.2f-%.2f", i == 0 ? "" : ",", move.profile.open[i], move.profile.close[i]));
                        }
                        // A role with index 0 prints as "role#1", and a negative index prints the
                        // bare role; lowSide prints as right, left or "-" by its sign; a negative
                        // haFrom prints "-"; the last three fields are jumpVerdict at wall tops 2,
                        // 3 and 4.
                        out.accept(String.format(Locale.ROOT, "   %-12s %-40s contact %.2f-%.2f chain %.2f free %.2f reach %.2f carry %.2f h %.2f %s%s%s HA %s -> %s | roll %.2f walk %.2f end %.2f phases %s | peak %.2f hpeak %.2f %s low %s%s%s%s | box top %.2f at %.2f .. %.2f at %.2f | read jump clears at 2 / 3 / 4 blocks: %s %s %s",
                            move.role + (move.index >= 0 ? "#" + (move.index + 1) : ""), move.name(),
                            move.profile.contactStart, move.profile.contactEnd, move.profile.chain, move.profile.actionable, move.profile.reach, move.profile.carry, move.profile.heightAtReach, move.profile.sweep,
                            move.profile.longStagger ? " LONG" : "",
                            move.profile.jumpable() ? " jumpable" : "",
                            move.haFrom >= 0 ? String.format(Locale.ROOT, "%.2f-%.2f", move.haFrom, move.haTo) : "-",
                            move.entry, move.profile.skillFree, move.profile.moveFree, move.profile.totalTime, phases,
                            move.profile.peak, move.profile.heightAtPeak, move.profile.rising ? "rising" : "falling",
                            move.profile.lowSide > 0 ? "right" : move.profile.lowSide < 0 ? "left" : "-",
                            move.profile.airAttack() ? " air" : "",
                            move.profile.jumpable() ? " JUMPABLE" : "",
                            move.profile.easyJump() ? " EASY" : "",
                            move.profile.nearTop, move.profile.nearDistance, move.profile.tipTop, move.profile.tipDistance,
                            jumpVerdict(move.profile, 2.0), jumpVerdict(move.profile, 3.0), jumpVerdict(move.profile, 4.0)));
                    }
                }
                // clear the offhand before the next family
                invader.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                // Reached only after all three offhand variants have been reported.
                ok++;
            }
        } catch (RuntimeException e) {
            // A RuntimeException stops the loop at the current family; it is logged with its stack
            // trace and also reported to out.
            BksInvaders.LOGGER.error("[invaders selftest] threw", e);
            out.accept("threw: " + e);
        } finally {
            // Runs on every exit from the try, including the early return when the patch is
            // missing.
            invader.m_146870_();
        }
        // Reported even after a throw, since it follows the try statement.
        out.accept("Armaments names that did not resolve: " + (ErBridge.missing().isEmpty() ? "none" : ErBridge.missing()));
        return ok;
    }

    /** "YES" when a jump timed against this move clears it at wallTop blocks, "-" for moves that are not jumpable. */
    private static String jumpVerdict(AttackProfile profile, double wallTop) {
        // Non-jumpable moves never reach clears.
        if (!profile.jumpable()) {
            return "-";
        }
        float hit = 0.05F;
        // Press time is contactStart minus the jump's apex time, floored at hit, plus 0.05; e.g.
        // contactStart 0.6 with apex 0.4 gives max(0.05, 0.2) + 0.05 = 0.25, while contactStart
        // 0.3 gives max(0.05, -0.1) + 0.05 = 0.10.
        float press = Math.max(hit, profile.contactStart - InvaderJump.apexSeconds()) + 0.05F;
        // sideways drift toward the low side, ramping in around the jump press
        double drift = profile.lowSide * 0.5;
        // Feet height stays 0 before press, then follows InvaderJump.feetHeight of the time since
        // press.
        boolean ok = profile.clears(hit, wallTop,
            at -> drift * Mth.m_14008_((at - press + 0.15) / 0.4, 0.0, 1.0),
            at -> at < press ? 0.0 : InvaderJump.feetHeight(at - press), 0.05);
        return ok ? "YES" : "no";
    }

    /** runs the arena, fight and self tests chosen by system properties. */
    public static void onServerStarted(ServerLevel overworld) {
        // Each property is read on its own, so the arena and fight tests run even when the self
        // test is off.
        if (Boolean.getBoolean("bksinvaders.arenatest")) {
            arenaTest(overworld);
        }
        if (Boolean.getBoolean("bksinvaders.fighttest")) {
            // stone floor, chunks around it force-loaded, then a test fight on it
            BlockPos floor = new BlockPos(300, 150, 300);
            for (int x = -12; x <= 12; x++) {
                for (int z = -12; z <= 12; z++) {
                    overworld.m_7731_(floor.m_7918_(x, -1, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // Block coordinates shifted right by 4 give chunk coordinates, so 300 >> 4 = 18 and
            // chunks 17 to 19 on each axis are force-loaded.
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    overworld.m_8602_((floor.m_123341_() >> 4) + cx, (floor.m_123343_() >> 4) + cz, true);
                }
            }
            com.welneto.colours.Fights.testFight(overworld, net.minecraft.world.phys.Vec3.m_82539_(floor));
        }
        if (!Boolean.getBoolean("bksinvaders.selftest")) {
            return;
        }
        // The consumer sends every report line to the mod logger with the selftest prefix.
        int ok = SelfTest.run(overworld, line -> BksInvaders.LOGGER.info("[invaders selftest] {}", line));
        BksInvaders.LOGGER.info("[invaders selftest] done: {} weapon kits read", ok);
    }

    // finishes spawning an invader as a command spawn would
    private static final java.util.function.BiConsumer<InvaderEntity, ServerLevel> FINALIZE_HOOK = (invader, level) ->
        invader.m_6518_(level, level.m_6436_(invader.m_20183_()), MobSpawnType.COMMAND, null, null);

    /**
     * West side, spawned at dx -3; duelB is the East side at dx 3.
     */
    private static InvaderEntity duelA;
    private static InvaderEntity duelB;
    /**
     * -1 means no duel is running, so tickDuel does nothing; nextDuel sets it to 0 to start
     * counting.
     */
    private static int duelTicks = -1;
    /**
     * Remaining duel lines, consumed from the front by nextDuel.
     */
    private static java.util.List<String> duelQueue;
    /**
     * Kept from startDuel, since nextDuel is later called from tickDuel without a level.
     */
    private static ServerLevel duelLevel;
    /**
     * Increases once per started duel and names it, e.g. 3 gives SD03.
     */
    private static int duelNumber;

    /** queues the self-duels: duels split by ';', the two sides of a duel by ',',
     * each side read as weapon:personality:tier[:hold:armour:body] */
    public static void startDuel(ServerLevel level) {
        // Without the property nothing is queued and duelTicks stays -1.
        if (!Boolean.getBoolean("bksinvaders.selfduel")) {
            return;
        }
        duelLevel = level;
        // a positive count queues that many randomly rolled duels instead of the spec
        int random = Integer.getInteger("bksinvaders.selfduel.random", 0);
        // Each random duel line is two randomSide specs joined by ',', the form nextDuel splits.
        if (random > 0) {
            duelQueue = new java.util.ArrayList<>();
            for (int i = 0; i < random; i++) {
                duelQueue.add(randomSide(level.m_213780_()) + "," + randomSide(level.m_213780_()));
            }
            BksInvaders.LOGGER.info("[invaders selfduel] {} random duels", random);
            nextDuel();
            return;
        }
        // The default spec holds six duels; List.of is wrapped in an ArrayList because nextDuel
        // removes from the list.
        duelQueue = new java.util.ArrayList<>(java.util.List.of(System.getProperty("bksinvaders.selfduel.spec",
            "greatsword:berserker:8,katana:duelist:8;colossal:berserker:6,curved_greatsword:hunter:9;straight_sword:berserker:9,katana:stalker:7;claymore:brawler:6,greatsword:duelist:10;straight_sword:knight:9,greatsword:berserker:8;katana:sentinel:9,colossal:juggernaut:7")
            .split(";")));
        nextDuel();
    }

    /** one randomly rolled fighter, written as weapon item:archetype:tier:hold:armour */
    private static String randomSide(RandomSource random) {
        String cls = rollClass(random);
        List<String> items = Arms.itemsOf(cls);
        // With no items for the class, the class name itself becomes the weapon, which spawnFor
        // then resolves as a family name or an er_animations id.
        String item = items.isEmpty() ? cls : items.get(random.m_188503_(items.size()));
        com.welneto.invader.Archetype archetype = InvaderIdentity.rollArchetype(random);
        // With the bounded roll below 8, tiers run from 3 to 10.
        int tier = 3 + random.m_188503_(8);
        Personality mind = Personality.of(archetype, tier);
        // ':' inside the item id becomes '@' so the namespace does not split the spec's fields;
        // spawnFor turns it back. The tier written is mind.tier.level(), not the raw roll.
        return item.replace(':', '@') + ":" + archetype.id() + ":" + mind.tier.level()
            + ":" + Arms.rollHold(random, mind).id() + ":" + Arms.armourFor(mind).id();
    }

    // weighted pick over the configured weapon classes, each line "class [weight]"
    private static String rollClass(RandomSource random) {
        // Classes and weights are parallel lists filled in config order.
        java.util.List<String> classes = new java.util.ArrayList<>();
        java.util.List<Double> weights = new java.util.ArrayList<>();
        double total = 0.0;
        for (String line : InvaderConfig.WEAPON_CLASSES.get()) {
            String[] parts = line.trim().split(" +");
            // A missing weight counts as 1.0; a weight that is not a number makes parseDouble
            // throw.
            double w = parts.length > 1 ? Double.parseDouble(parts[1]) : 1.0;
            classes.add(parts[0]);
            weights.add(w);
            total += w;
        }
        // Subtracting weights in order from a roll scaled by the total picks each class with
        // probability weight/total; e.g. weights a 1, b 3 and a roll of 2.0 leave 1.0 after a and
        // -2.0 after b, so b is returned.
        double pick = random.m_188500_() * total;
        for (int i = 0; i < classes.size(); i++) {
            pick -= weights.get(i);
            if (pick <= 0) {
                return classes.get(i);
            }
        }
        // Reached only when the config has no lines or no subtraction brought the pick to 0 or
        // below.
        return classes.isEmpty() ? "straight_sword" : classes.get(0);
    }

    private static void nextDuel() {
        if (duelQueue == null || duelQueue.isEmpty()) {
            BksInvaders.LOGGER.info("[invaders selfduel] all duels done");
            // stop the server when asked to
            if (Boolean.getBoolean("bksinvaders.selfduel.stop") && duelLevel != null) {
                com.welneto.pvp.Tally.flush();
                duelLevel.m_7654_().m_7570_(false);
            }
            return;
        }
        ServerLevel level = duelLevel;
        // A line without ',' makes one spec fight a copy of itself.
        String line = duelQueue.remove(0);
        String[] spec = line.split(",");
        duelA = spawnFor(level, spec[0], -3);
        duelB = spawnFor(level, spec.length > 1 ? spec[1] : spec[0], 3);
        // On failure duelTicks is not reset, so after a finished duel it stays -1 and the rest of
        // the queue is not started.
        if (duelA == null || duelB == null) {
            BksInvaders.LOGGER.error("[invaders selfduel] could not spawn the two invaders");
            return;
        }
        // each targets the other
        duelA.m_6710_(duelB);
        duelB.m_6710_(duelA);
        duelNumber++;
        // numbered id per duel, W and E per side
        String id = String.format(Locale.ROOT, "SD%02d", duelNumber);
        duelA.tally().label(id + "W", "self-duel " + id + ": West " + spec[0] + " vs East " + (spec.length > 1 ? spec[1] : spec[0]));
        duelB.tally().label(id + "E", "self-duel " + id + ": East " + (spec.length > 1 ? spec[1] : spec[0]) + " vs West " + spec[0]);
        // Defaults to true; tickDuel resets it to false when the duel ends.
        DuelGoal.forceLog = Boolean.parseBoolean(System.getProperty("bksinvaders.selfduel.log", "true"));
        duelTicks = 0;
        BksInvaders.LOGGER.info("[invaders selfduel] {} vs {}", duelA.who(), duelB.who());
    }

    // centre of the self-duel floor, built once above the world spawn
    private static BlockPos arena;

    /**
     * Built on first call only: x and z from the level's spawn position, y fixed at 180, 3 by 3
     * chunks force-loaded and a 33 by 33 stone layer laid; later duels reuse it.
     */
    private static BlockPos arena(ServerLevel level) {
        if (arena == null) {
            BlockPos spawn = level.m_220360_();
            arena = new BlockPos(spawn.m_123341_(), 180, spawn.m_123343_());
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    level.m_8602_((arena.m_123341_() >> 4) + cx, (arena.m_123343_() >> 4) + cz, true);
                }
            }
            for (int x = -16; x <= 16; x++) {
                for (int z = -16; z <= 16; z++) {
                    level.m_46597_(arena.m_7918_(x, 0, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
                }
            }
        }
        return arena;
    }

    private static InvaderEntity spawnFor(ServerLevel level, String spec, int dx) {
        String[] parts = spec.split(":");
        // a weapon id with a namespace (written with '@') is used as is, a family name gives
        // that family's egg weapon, anything else is taken from er_animations
        String w0 = parts[0].replace('@', ':');
        com.welneto.pvp.WeaponFamily family = com.welneto.pvp.WeaponFamily.byName(w0);
        // E.g. "greatsword" gives that family's egg weapon, "mod@blade" becomes "mod:blade", and
        // an unknown "blade" becomes "er_animations:blade".
        String weapon = w0.indexOf(':') >= 0 ? w0
            : family != com.welneto.pvp.WeaponFamily.OTHER ? family.eggWeapon : "er_animations:" + w0;
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(level);
        if (invader == null) {
            return null;
        }
        BlockPos at = arena(level);
        // The sides stand 6 blocks apart on x, West facing yaw -90 and East yaw 90.
        invader.m_7678_(at.m_123341_() + dx + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
            dx < 0 ? -90.0F : 90.0F, 0.0F);
        // Missing parts default to a duelist mind at tier 8.
        List<Personality.Share> minds = Personality.parse(parts.length > 1 ? parts[1] : "duelist");
        int tier = parts.length > 2 ? Integer.parseInt(parts[2]) : 8;
        Personality mind = new Personality(minds, new Tier(tier));
        // hold and armour are rolled for the mind when the spec leaves them out
        Arms.Hold hold = parts.length > 3 ? Arms.Hold.byName(parts[3]) : null;
        Arms.Armour armour = parts.length > 4 ? Arms.Armour.byName(parts[4]) : null;
        invader.dressAs(mind, InvaderEntity.weaponNamed(weapon),
            hold != null ? hold : Arms.rollHold(level.m_213780_(), mind),
            armour != null ? armour : Arms.armourFor(mind),
            dx < 0 ? "West" : "East", "", level.m_213780_());
        // a sixth part pins the body, "none" for an empty one
        if (parts.length > 5) {
            invader.makeAs("", Map.of(), ("none".equals(parts[5])) ? "" : parts[5].replace('@', ':'), -1);
        }
        // Finalizes before the entity is added to the level, as run does.
        FINALIZE_HOOK.accept(invader, level);
        level.m_7967_(invader);
        return invader;
    }

    /**
     * Called repeatedly; each call counts one tick and the logs treat 20 ticks as one second.
     */
    public static void tickDuel() {
        if (duelTicks < 0 || duelA == null || duelB == null) {
            return;
        }
        duelTicks++;
        if (duelTicks % 20 == 0) {
            // Every 20 ticks logs each side's stamina, shown as "empty" below 1.0, with health,
            // brain state and their distance.
            BksInvaders.LOGGER.info("[invaders selfduel] t={}s West {} hp {} ({}) | East {} hp {} ({}) | d={}",
                duelTicks / 20,
                duelA.body().stamina() < 1.0F ? "empty" : String.format(Locale.ROOT, "st %.1f", duelA.body().stamina()),
                String.format(Locale.ROOT, "%.1f", duelA.m_21223_()), duelA.brain(),
                duelB.body().stamina() < 1.0F ? "empty" : String.format(Locale.ROOT, "st %.1f", duelB.body().stamina()),
                String.format(Locale.ROOT, "%.1f", duelB.m_21223_()), duelB.brain(),
                String.format(Locale.ROOT, "%.2f", duelA.m_20270_(duelB)));
        }
        // The limit property is read every tick; the default 45 seconds ends the duel at 900
        // ticks.
        boolean over = !duelA.m_6084_() || !duelB.m_6084_() || duelTicks >= 20 * Integer.getInteger("bksinvaders.selfduel.seconds", 45);
        if (over) {
            BksInvaders.LOGGER.info("[invaders selfduel] over after {}s: West {} ({}), East {} ({}); West read East as [{}], East read West as [{}]",
                duelTicks / 20,
                duelA.m_6084_() ? "alive" : "dead", String.format(Locale.ROOT, "%.1f", duelA.m_21223_()),
                duelB.m_6084_() ? "alive" : "dead", String.format(Locale.ROOT, "%.1f", duelB.m_21223_()),
                duelA.duelGoal().tags.summary(), duelB.duelGoal().tags.summary());
            // Both fighters are removed and the state reset before nextDuel, which may start the
            // next duel or stop the server.
            duelA.m_146870_();
            duelB.m_146870_();
            duelTicks = -1;
            DuelGoal.forceLog = false;
            nextDuel();
        }
    }

    /** builds a colosseum at a fixed spot and logs whether it is found again and known to worldgen */
    private static void arenaTest(ServerLevel level) {
        // Fixed site at 200, 120, 200; the stone block at (-1, 0, -16) from feet is the point
        // handed to Arena.find.
        BlockPos feet = new BlockPos(200, 120, 200);
        boolean placed = ArenaBuilder.build(level, feet);
        BlockPos stone = feet.m_7918_(-1, 0, -16);
        Arena arena = Arena.find(level, stone);
        // The containment checks are the centre, expected inside, and a point 30 blocks along +z,
        // expected outside.
        BksInvaders.LOGGER.info("[invaders arenatest] placed {}, stone block {}, arena {}",
            placed, level.m_8055_(stone).m_60734_(),
            arena == null ? "NONE"
                : arena.width() + "x" + arena.depth() + " area " + arena.area() + " contains centre "
                    + arena.contains(Vec3.m_82539_(feet)) + " outside "
                    + arena.contains(Vec3.m_82539_(feet.m_7918_(0, 0, 30))));
        // The corner banner sits at (-16, 1, -16); its block state and block entity type, or
        // "none", are logged.
        BlockPos banner = feet.m_7918_(-16, 1, -16);
        BksInvaders.LOGGER.info("[invaders arenatest] corner banner {} be {}", level.m_8055_(banner),
            level.m_7702_(banner) == null ? "none" : level.m_7702_(banner).m_187482_());
        // Logs the result of looking up the same colosseum id in both the structure and the
        // structure set registries.
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
        ResourceLocation id = ResourceLocation.m_135820_("bks_invaders:colosseum");
        BksInvaders.LOGGER.info("[invaders arenatest] worldgen structure {} set {}",
            structures.m_7804_(id), sets.m_7804_(id));
    }
}
