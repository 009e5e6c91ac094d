package com.welneto.command;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.LookWeight;
import com.welneto.invader.Looks;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.Personality;
import com.welneto.item.LookArmourItem;
import com.welneto.pvp.Census;
import com.welneto.registry.InvaderLooks;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * End-to-end self-test of a MADE invader, run when the server starts with
 * {@code -Dbksinvaders.makertest=true}, and stopping the server when it is done.
 *
 * It audits the look armour, saves a made invader through the Maker's own handler, reads the
 * catalogue back off a packet buffer, checks the egg, round-trips the invader through NBT, duels
 * it against a plain one and finally starts a colosseum match with it.
 */
public final class MakerTest {
    private MakerTest() {}

    private static final String NAME = "Ser Test the Made";

    private static int ticks = -1;
    private static int phase = 0;          // 0 waiting for the census, 1 the duel, 2 the colosseum
    @Nullable private static ServerLevel level;
    @Nullable private static ServerPlayer tester;
    @Nullable private static InvaderEntity made;      // the one built by the Maker's rules
    @Nullable private static InvaderEntity other;     // a plain arrival to fight it

    // Every clip the mob was GIVEN and every clip it PLAYED - played should never name a clip
    // it was not given
    private static final java.util.Map<String, Integer> played = new java.util.TreeMap<>();
    private static final java.util.Map<String, String> expected = new java.util.LinkedHashMap<>();

    public static void start(ServerLevel level0) {
        // Without the property, ticks stays -1 and tick returns at once.
        if (!Boolean.getBoolean("bksinvaders.makertest")) return;
        level = level0;
        feet = new BlockPos(-300, 120, -300);
        // Chunk coordinates are block coordinates shifted right by 4, 16 blocks each. z reaches 8
        // chunks ahead so the ring 60 blocks on, and its 40-block search box, stay inside the
        // loaded area.
        for (int cx = -3; cx <= 3; cx++) {
            for (int cz = -3; cz <= 8; cz++) {
                level0.m_8602_((feet.m_123341_() >> 4) + cx, (feet.m_123343_() >> 4) + cz, true);
            }
        }
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 16; dz++) {
                level0.m_46597_(feet.m_7918_(dx, 0, dz), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
            }
        }
        net.minecraftforge.common.util.FakePlayer p = net.minecraftforge.common.util.FakePlayerFactory.get(level0,
                new GameProfile(UUID.nameUUIDFromBytes("bks_maker_test".getBytes()), "Maker"));
        p.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        tester = p;
        // Lets the colosseum resolve the fake player from its UUID. Any other id gives null.
        com.welneto.colosseum.Matches.testPlayer = id -> id.equals(p.m_20148_()) ? p : null;

        ticks = 0;
        phase = 0;
        // Which sets each armour class draws, and whether a removed look still turns up
        lookCheck(level0);
        // Each look armour piece's armour and toughness against its weight class
        armourCheck();
        log("started: waiting for the census");
    }

    // Draws 300 looks per armour class, counting the sets and the helmets of their own worn, and
    // every piece that should no longer be handed out
    private static void lookCheck(ServerLevel level0) {
        Set<String> gone = Set.of("bekhterets", "chainmail_hauberk", "cervelliere_kit",
                "steppe_bekhterets", "yushman", "milanese_harness", "talmberg_harness", "sallet_and_bevor",
                "crusader_harness", "munition_harness", "great_helm", "fluted_gothic", "dark_lord", "valyrian_steel",
                "spangenhelm_kit");
        // Map.of is used here only as a set of piece ids; its values are never read. It takes at
        // most ten pairs and this holds ten, so an eleventh needs Map.ofEntries. A duplicate key
        // throws at class use, as does a duplicate in the Set.of above.
        Map<String, String> offPieces = Map.of("saxon_tunic_helmet", "", "nasal_helm_kit_helmet", "",
                "nasal_helm_kit_leggings", "", "rus_lamellar_helmet", "", "rus_scale_helmet", "",
                "gothic_harness_boots", "", "greyjoy_harness_boots", "", "surcoated_harness_chestplate", "",
                "vambraced_mail_leggings", "", "haubergeon_helmet", "");
        for (Arms.Armour armour : Arms.Armour.values()) {
            Map<String, Integer> sets = new TreeMap<>();
            Map<String, Integer> helms = new TreeMap<>();
            int bad = 0;
            for (int i = 0; i < 300; i++) {
                ItemStack[] look = Arms.armourLook(level0.m_213780_(), armour);
                String set = "";
                for (ItemStack s : look) {
                    if (s.m_41619_()) continue;
                    String id = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()));
                    // For an id like x:look_gothic_harness_boots, piece is gothic_harness_boots
                    // and name is gothic_harness. Removed pieces are matched on piece, removed
                    // sets on name.
                    String piece = id.substring(id.indexOf(':') + 1).replaceFirst("^look_", "");
                    String name = piece.replaceFirst("_(helmet|chestplate|leggings|boots)$", "");
                    // A piece whose name is in HELMS is tallied as a helmet of its own. Any other
                    // piece sets the outfit's name, so the last such piece wins.
                    if (Looks.HELMS.contains(name)) helms.merge(name, 1, Integer::sum);
                    else set = name;
                    if (gone.contains(name) || offPieces.containsKey(piece)) bad++;
                }
                // A draw with no piece outside HELMS counts as "(nothing)".
                sets.merge(set.isEmpty() ? "(nothing)" : set, 1, Integer::sum);
            }
            log("looks {}: {} sets {} - {} worn that were taken off; helmets of their own {}", armour.id(), sets.size(),
                    sets.keySet(), bad, helms);
        }
    }

    // The four armour slots, head to feet, indexed by the armour piece's type
    private static final net.minecraft.world.entity.EquipmentSlot[] SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET};

    private static void armourCheck() {
        var worn = Looks.wornItems();
        int wrong = 0;
        // weight -> per slot {armour, toughness}
        java.util.Map<LookWeight, double[][]> seen = new java.util.EnumMap<>(LookWeight.class);
        java.util.Map<LookWeight, Integer> count = new java.util.EnumMap<>(LookWeight.class);
        for (String id : worn) {
            net.minecraft.world.item.Item it = InvaderLooks.byId(id);
            if (!(it instanceof LookArmourItem a)) {
                log("FAIL: {} is not a look armour item", id);
                wrong++;
                continue;
            }
            LookWeight w = Looks.weightOf(a.set());
            // The type's ordinal indexes SLOTS, so SLOTS must stay in the same order as that enum.
            // Index 1 is the chestplate, which is why durability(1) is logged below.
            int slot = a.m_266204_().ordinal();
            double[] got = stats(new net.minecraft.world.item.ItemStack(it), SLOTS[slot]);
            // A null weight, or any mismatch with the class's numbers, counts as wrong and keeps
            // the piece out of the totals.
            if (w == null || got[0] != w.armour(slot) || got[1] != w.toughness) {
                log("FAIL: {} gives {} armour {} toughness (class {})", id, got[0], got[1], w);
                wrong++;
                continue;
            }
            // One {armour, toughness} row per slot and weight. A later piece of the same slot
            // overwrites the row, and a slot never filled stays null and is skipped in the totals.
            seen.computeIfAbsent(w, k -> new double[4][])[slot] = got;
            count.merge(w, 1, Integer::sum);
        }
        for (var e : seen.entrySet()) {
            double armour = 0, tough = 0;
            int slots = 0;
            for (double[] g : e.getValue()) {
                if (g == null) continue;
                armour += g[0];
                tough += g[1];
                slots++;
            }
            log("armour {}: {} pieces in the tab, every slot covered {}, a whole outfit gives {} armour {} toughness, chestplate lasts {}",
                    e.getKey().id, count.get(e.getKey()), slots == 4, armour, tough, e.getKey().durability(1));
        }
        log("armour tab: {} pieces, {} with the wrong numbers", worn.size(), wrong);
    }

    // The same read on a dressed invader: its pieces' armour as a player would get it, against
    // the mob's own armour attribute
    private static void invaderArmour(InvaderEntity e) {
        double armour = 0;
        java.util.List<String> ids = new java.util.ArrayList<>();
        int on = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : SLOTS) {
            net.minecraft.world.item.ItemStack s = e.m_6844_(slot);
            if (s.m_41619_()) continue;
            ids.add(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(s.m_41720_())));
            armour += stats(s, slot)[0];
            on += stillOn(e, s, slot);
        }
        log("invader {} wears {} (worth {} armour on a player): its armour {} (base {}), piece modifiers still on it: {}",
                e.m_7755_().getString(), ids, armour,
                armourAttr(e, false), armourAttr(e, true), on);
    }

    private static double[] stats(net.minecraft.world.item.ItemStack s,
                                  net.minecraft.world.entity.EquipmentSlot slot) {
        double[] out = {0, 0};
        var mods = s.m_41638_(slot);
        mods.get(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                .forEach(m -> out[0] += m.m_22218_());
        mods.get(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_)
                .forEach(m -> out[1] += m.m_22218_());
        return out;
    }

    // How many of the stack's modifiers are still ON the mob
    private static int stillOn(InvaderEntity e, net.minecraft.world.item.ItemStack s,
                               net.minecraft.world.entity.EquipmentSlot slot) {
        int[] n = {0};
        s.m_41638_(slot).forEach((attr, mod) -> {
            var inst = e.m_21051_(attr);
            // A modifier is counted as on the mob when the attribute instance still holds one with
            // its id.
            if (inst != null && inst.m_22111_(mod.m_22209_()) != null) n[0]++;
        });
        return n[0];
    }

    private static double armourAttr(InvaderEntity e, boolean base) {
        var inst = e.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
        // -1 when the mob has no armour attribute. Otherwise it is the base value or the current
        // value.
        return inst == null ? -1 : base ? inst.m_22115_() : inst.m_22135_();
    }

    private static void log(String s, Object... a) {
        com.welneto.BksInvaders.LOGGER.info("[invaders makertest] " + s, a);
    }

    /**
     * start overwrites this before any use.
     */
    private static BlockPos feet = net.minecraft.core.BlockPos.f_121853_;

    private static void done() {
        // Set first, so no further tick does work while the server shuts down.
        ticks = -1;
        // Stop the server once the test is over
        if (level != null) level.m_7654_().m_7570_(false);
    }

    /**
     * ticks is raised before the phase runs, and each phase change resets it to 0, so the first
     * call of every phase sees 1. A value of -1 means not started or finished, and nothing runs.
     */
    public static void tick() { if (ticks < 0 || level == null || tester == null) return; ticks++;
        try {
            switch (phase) {
                case 0 -> waitCensus();
                case 1 -> duel();
                case 2 -> colosseum();
            }
        } catch (RuntimeException ex) {
            com.welneto.BksInvaders.LOGGER.error("[invaders makertest] FAILED", ex);
            done();
        }
    }

    // ---- phase 0: the census returns, then the made invader is saved through the Maker's own
    //        handler ----------------------------------------------------------------------
    private static void waitCensus() {
        // 2400 ticks is the 120 s in the message.
        if (Census.running() || Census.catalogue().attacks().isEmpty()) {
            if (ticks > 2400) { log("FAIL: no census after 120 s"); done(); }
            return;
        }
        Census.Catalogue c = Census.catalogue();
        log("census: {} attacks, {} weapon kits, {} charge loops",
                c.attacks().size(), c.kits().size(), c.charges().size());

        // The first weapon of each class, and its two-handed kit from the census
        String katana = weaponOf("katana"), sword = weaponOf("straight_sword"), colossal = weaponOf("colossal"),
                greatsword = weaponOf("greatsword");
        // Kits are keyed "weapon|TWO_HAND". A null kit leaves those move slots empty.
        String[] kk = c.kits().get(katana + "|TWO_HAND");
        String[] sk = c.kits().get(sword + "|TWO_HAND");
        String[] ck = c.kits().get(colossal + "|TWO_HAND");
        log("kits: katana {} {}, sword {} {}, colossal {} {}", katana, kk != null, sword, sk != null,
                colossal, ck != null);

        MadeInvader m = new MadeInvader();
        m.name = NAME;
        m.weapon = greatsword;
        m.tier = 7;
        // A berserker mind, its first focus at full
        m.minds = "berserker";
        m.focuses = Archetype.BERSERKER.focuses();
        m.focuses[0] = 1.0;
        // Fixed positions in the census kit arrays. An array too short throws, and tick catches it
        // and ends the test.
        if (kk != null) {
            put(m, "auto1", kk[0]);
            put(m, "auto2", kk[1]);
            put(m, "auto3", kk[2]);
            put(m, "jump", kk[6]);
        }
        // the first Epic Fight attack the census marks with 'L'
        String efAuto = null;
        for (Census.Entry e : c.attacks())
            if (e.mod().equals("epicfight") && e.kinds().indexOf('L') >= 0) { efAuto = e.id(); break; }
        put(m, "auto4", efAuto);
        if (sk != null) put(m, "dash", sk[5]);
        if (ck != null) put(m, "heavy", ck[8]);
        m.art = "*";
        m.skin = 3;

        // Saved through the Maker's own handler
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("op", "save");
        tag.m_128365_("made", m.save());
        tag.m_128359_("was", "");
        com.welneto.maker.MakerServer.handle(tester, tag);

        MadeInvader saved = com.welneto.invader.MadeInvaders.of(level.m_7654_()).get(NAME);
        if (saved == null) { log("FAIL: not saved"); done(); return; }
        log("saved: {} | moves {}", saved.line(), saved.moves);

        // An UNNAMED one is refused, not saved under a blank
        MadeInvader blank = new MadeInvader();
        blank.name = "  ";
        CompoundTag refuse = new CompoundTag();
        refuse.m_128359_("op", "save");
        refuse.m_128365_("made", blank.save());
        refuse.m_128359_("was", "");
        // A refused save leaves the count unchanged. That comparison is the whole check.
        int before = com.welneto.invader.MadeInvaders.of(level.m_7654_()).count();
        com.welneto.maker.MakerServer.handle(tester, refuse);
        log("an empty name refused: {}", com.welneto.invader.MadeInvaders.of(level.m_7654_()).count() == before);

        // ---- the catalogue, and that it survives the wire ----
        CompoundTag cat = com.welneto.maker.MakerServer.catalogue(tester, null);
        net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer());
        buf.m_130079_(cat);
        // The size is taken before reading, since reading moves the reader index, not the writer
        // index.
        int bytes = buf.writerIndex();
        CompoundTag back = buf.m_130260_();
        // 10 and 8 are the NBT list element types for compound and string. The percentage is
        // integer division, so 262144 bytes shows as 25.
        log("catalogue: {} attacks, {} kits, {} ids - {} bytes on the wire ({} % of the 1 MiB cap), read back {}",
                cat.m_128437_("attacks", 10).size(), cat.m_128469_("kits").m_128440_(),
                cat.m_128437_("ids", 8).size(), bytes, bytes * 100 / (1024 * 1024),
                back != null && back.m_128437_("attacks", 10).size() == cat.m_128437_("attacks", 10).size());

        // ---- the egg names it, and it makes exactly that ----
        net.minecraft.world.item.ItemStack egg = com.welneto.item.InvaderEggItem.madeEgg(
                com.welneto.registry.InvaderItems.INVADER_EGG.get(), saved.name);
        log("egg: '{}' makes '{}'", egg.m_41786_().getString(),
                com.welneto.item.InvaderEggItem.made(egg));

        // ---- an invader is dressed as it; A and B face each other ----
        InvaderEntity a = com.welneto.registry.InvaderEntities.INVADER.get().m_20615_(level);
        InvaderEntity b = com.welneto.registry.InvaderEntities.INVADER.get().m_20615_(level);
        a.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_() + 1, feet.m_123343_() + 0.5, 0, 0);
        saved.dress(a, level.m_213780_());
        a.finishSpawn(level);
        // It survives a save and a load through NBT
        CompoundTag nbt = new CompoundTag();
        a.m_20240_(nbt);
        // The reloaded copy is never added to the level; it exists only to be compared.
        InvaderEntity reloaded = com.welneto.registry.InvaderEntities.INVADER.get().m_20615_(level);
        reloaded.m_20258_(nbt);
        log("round trip: moves {} -> {}, mind '{}' -> '{}', aggression {} -> {}, skin {} -> {}",
                a.moves().size(), reloaded.moves().size(), a.personality().label(),
                reloaded.personality().label(), a.personality().aggression, reloaded.personality().aggression,
                a.skin(), reloaded.skin());
        // Six blocks from the made invader, turned by 180 to face it.
        b.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_() + 1, feet.m_123343_() + 6.5, 180, 0);
        b.dressAs(Personality.of(Archetype.DUELIST, 6), InvaderEntity.weaponNamed(weaponOf("straight_sword")),
                Arms.Hold.TWO_HAND, Arms.Armour.MEDIUM, "Opponent", "", level.m_213780_());
        b.finishSpawn(level);
        level.m_7967_(a);
        level.m_7967_(b);
        a.m_6710_(b);
        b.m_6710_(a);
        made = a;
        other = b;
        // Everything it may play starts with the picked set
        expected.clear();
        // Picked moves go in first with put. The kit and art entries later use putIfAbsent, so a
        // clip that is both picked and in the kit keeps the "picked" reason.
        saved.moves.forEach((slot, id) -> expected.put(id, "picked " + slot));
        log("{} vs {}: {}", a.m_7755_().getString(), b.m_7755_().getString(), a.who());
        phase = 1;
        ticks = 0;
    }

    private static void put(MadeInvader m, String slot, @Nullable String id) {
        // Null or empty ids are dropped, so no slot is ever stored blank.
        if (id != null && !id.isEmpty()) m.moves.put(slot, id);
    }

    private static String weaponOf(String cls) {
        java.util.List<String> items = com.welneto.invader.Arms.itemsOf(cls);
        String id = items.isEmpty() ? "minecraft:iron_sword" : items.get(0);
        // A bare id gets the er_animations namespace. An empty class falls back to
        // minecraft:iron_sword.
        return id.indexOf(':') < 0 ? "er_animations:" + id : id;
    }

    // ---- phase 1: the fight - the made invader against a plain one, every clip it plays
    //        checked against what it was given ----
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void duel() {
        InvaderEntity a = made, b = other;
        if (a == null || b == null) { done(); return; }
        // Everything else the mob was GIVEN: its kit and its art
        if (ticks == 1) {
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(a, LivingEntityPatch.class);
            if (patch != null) {
                var kit = com.welneto.pvp.Kit.of(patch);
                kit.all.forEach(m -> expected.putIfAbsent(
                        String.valueOf(m.animation.registryName()), "kit " + m.role));
                log("its kit: {} lights {}", kit.lights.size(),
                        kit.lights.stream().map(m -> String.valueOf(m.animation.registryName())).toList());
            }
            if (!a.art().isEmpty()) {
                expected.putIfAbsent(a.art(), "art");
            }
        }
        LivingEntityPatch<?> capA = EpicFightCapabilities.getEntityPatch(a, LivingEntityPatch.class);
        if (capA != null && a.body().current() != null) {
            played.merge(String.valueOf(a.body().current().animation.registryName()), 1, Integer::sum);
        }
        if (capA != null) try {
            yesman.epicfight.api.asset.AssetAccessor<? extends yesman.epicfight.api.animation.types.DynamicAnimation> anim =
                    capA.getAnimator().getPlayerFor(null).getAnimation();
            // Merging 0 adds the key without adding a tick. An attack clip seen only on the
            // animator still shows up in the report, with x0, and is checked against expected.
            if (anim != null && anim.get() instanceof yesman.epicfight.api.animation.types.AttackAnimation)
                played.merge(String.valueOf(anim.registryName()), 0, Integer::sum);
        } catch (RuntimeException ignored) {}
        if (a.m_6084_() && b.m_6084_()) {
            // Keep both on each other and topped up so the fight goes on
            a.m_6710_(b);
            b.m_6710_(a);
            // Healing to full below 30 % keeps both alive until tick 800. With 40 max health,
            // anything under 12 goes back to 40.
            if (a.m_21223_() < a.m_21233_() * 0.3f) a.m_21153_(a.m_21233_());
            if (b.m_21223_() < b.m_21233_() * 0.3f) b.m_21153_(b.m_21233_());
        }
        // At two seconds: what each one wears and what it gives
        if (ticks == 40) { invaderArmour(a); invaderArmour(b); }
        // The duel lasts 800 ticks, 40 s at 20 ticks a second.
        if (ticks < 800) return;
        int unexpected = 0;
        for (var e : played.entrySet()) {
            // A played clip with no entry in expected counts as not given to it.
            String why = expected.get(e.getKey());
            if (why == null) unexpected++;
            log("played {} (x{} ticks chosen) - {}", e.getKey(), e.getValue(),
                    why == null ? "NOT GIVEN TO IT" : why);
        }
        java.util.Set<String> picked = new java.util.HashSet<>(
                com.welneto.invader.MadeInvaders.of(level.m_7654_()).get(NAME).moves.values());
        long usedPicked = played.keySet().stream().filter(picked::contains).count();
        log("duel over: {} clips played, {} of the {} picked ones used, {} not given to it",
                played.size(), usedPicked, picked.size(), unexpected);
        // Both are discarded before the match so only the match's invaders are left.
        a.m_146870_();
        b.m_146870_();
        phase = 2;
        ticks = 0;
    }

    // ---- phase 2: the colosseum - the arena built, a made match started, and a look at who
    //        stands in the ring ----
    private static void colosseum() {
        if (ticks == 1) {
            // Arena.find is probed 16 blocks back and one across from the built ring. Null ends
            // the test.
            BlockPos ring = feet.m_7918_(0, 0, 60);
            com.welneto.colosseum.ArenaBuilder.build(level, ring);
            com.welneto.colosseum.Arena arena = com.welneto.colosseum.Arena.find(level,
                    ring.m_7918_(-1, 0, -16));
            if (arena == null) { log("FAIL: no arena"); done(); return; }
            tester.m_6034_(ring.m_123341_() + 0.5, ring.m_123342_(), ring.m_123343_() + 0.5);
            com.welneto.colosseum.Matches.startMade(tester, arena,
                    com.welneto.invader.MadeInvaders.of(level.m_7654_()).get(NAME), 1);
            log("2v2 started: in a match {}", com.welneto.colosseum.Matches.inMatch(tester.m_20148_()));
        }
        if (ticks == 60) {
            // Who is in the ring three seconds in, and whom each one targets
            java.util.List<InvaderEntity> all = level.m_45976_(InvaderEntity.class,
                    new net.minecraft.world.phys.AABB(feet.m_7918_(0, 0, 60)).m_82400_(40));
            for (InvaderEntity s : all) log("  in the ring: {} made='{}' moves={} -> {}",
                    s.m_7755_().getString(), s.made(), s.moves().size(),
                    s.m_5448_() == null ? "none" : s.m_5448_().m_7755_().getString());
            log("done");
            done(); return;
        }
    }
}
