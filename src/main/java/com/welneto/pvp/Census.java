package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.registry.InvaderEntities;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCapability;

/**
 * READ EVERY BIPED ATTACK THE GAME HAS, AND WRITE DOWN HOW EACH ONE WORKS. It runs as a job on a
 * hidden, frozen invader body: each server tick it works until a small time budget is spent, so it
 * never freezes the game.
 *
 * <p><b>How.</b> The body wields every weapon in three grips (alone, with a shield, two of it), reads
 * the kit each grip plays ({@link Kit}), then the skills and their attack clips, then every attack
 * animation nothing else surfaced. Each attack is read off the body's own Epic Fight patch
 * ({@link AttackProfile}): when it hurts (contact), how far it reaches, and the tags the invader
 * reads off it.
 *
 * <p><b>What it feeds.</b> Every entry lands in {@link #KNOWN} and the in-memory
 * {@link #catalogue()}, and is written to DISK as JSON + a readable listing, so what the invader
 * learned can be reviewed without the game. Attacks are keyed by their animation id.
 */
public final class Census {
    public static final class Attack {
        public final String id;        // animation registry id - the key
        public final String mod;       // which mod shipped it (from the id)
        public final AttackProfile profile;
        /** Where it CAME FROM - the weapon move it was played as - or null for an attack found
         *  through a skill or on its own. */
        @Nullable public final Move move;
        /** The roles this attack was found under; one attack can serve several. */
        public final List<String> roles = new ArrayList<>();
        /** What the invader reads off it - computed once. */
        public final List<String> tags;

        Attack(String id, AttackProfile profile, @Nullable Move move) {
            this.id = id;
            this.mod = id.contains(":") ? id.substring(0, id.indexOf(':')) : "?";
            this.profile = profile;
            this.move = move;
            this.tags = tagsOf(profile, move);
        }
    }

    /** The run's findings. An empty map while no census has run. */
    private static volatile Map<String, Attack> KNOWN = Map.of();

    /** The run's findings, by animation id. */
    public static Map<String, Attack> known() { return KNOWN; }

    // --- the catalogue on disk ------------------------------------------------------------------

    /** One census row (see {@code census.json}). */
    public record Entry(String id, String mod, String kinds, float contact, float reach, String tags) {}

    /** What the census found, for a wanderer to pick a weapon-mod attack from. */
    public record Catalogue(List<Entry> attacks, Map<String, String[]> kits, Map<String, String> charges) {}

    private static volatile @Nullable Catalogue CATALOGUE;

    /** The census on disk as a catalogue - so a wanderer can claim an attack that was MEASURED. Empty
     *  when there is no census file or it cannot be read. */
    public static Catalogue catalogue() {
        // Work on a local copy so a catalogue published by finish() between the check and the
        // return cannot turn into a null. Two callers may both read the file, and the later
        // assignment wins.
        Catalogue c = CATALOGUE;
        if (c == null) {
            // A missing or unreadable file still yields an empty catalogue, which is cached. The
            // file is then not read again in this session unless finish() publishes a new
            // catalogue.
            c = readCatalogue(Paths.get("bks_invaders", "census.json"));
            CATALOGUE = c;
        }
        return c;
    }

    /** The charge an attack needs held - null when the census recorded none. FORMAT of the map:
     *  {@link Census.Catalogue#charges()}. */
    @Nullable public static String chargeOf(String heavy) {
        // Keys are attack animation ids and values are the charge animation id recorded in the
        // kits. An attack with no charge returns null.
        return catalogue().charges().get(heavy);
    }

    /** The KINDS an attack appeared under, written as letters - so one spelling, one function. */
    static String kindsOf(List<String> roles) {
        StringBuilder sb = new StringBuilder();
        for (String r : roles) {
            // Order matters: "HEAVY_SECOND" must be tested before "HEAVY", because
            // startsWith("HEAVY") would also match it. "RUN_HEAVY" and "AIR_HEAVY" do not start
            // with "HEAVY", so they are safe after it. Any unrecognised role, including the "none
            // here" role, becomes 'N'.
            char k = r.startsWith("LIGHT") ? 'L' : r.startsWith("DASH") ? 'D' : r.startsWith("JUMP") ? 'J'
                : r.startsWith("CROUCH") ? 'C' : r.startsWith("HEAVY_SECOND") ? 'S' : r.startsWith("HEAVY") ? 'H'
                : r.startsWith("RUN_HEAVY") ? 'R' : r.startsWith("AIR_HEAVY") ? 'A' : r.startsWith("SKILL") ? 'K' : 'N';
            // Each letter appears once, in first-seen order. For example, roles ["LIGHT#1 of a",
            // "SKILL b", "LIGHT#2 of c"] give "LK".
            if (sb.indexOf(String.valueOf(k)) < 0) sb.append(k);
        }
        return sb.toString();
    }

    /** The kit slot the census files a move under; -1 for a light beyond the fifth. */
    static int slotOf(Move m) {
        return switch (m.role) {
            // Lights 0-4 take slots 0-4, and every other role has a fixed slot from 5 to 11. This
            // matches the twelve-slot arrays built in weapon(). A sixth or later light gets -1 and
            // is left out of the kit.
            case LIGHT -> m.index < 5 ? m.index : -1;
            case DASH -> 5;
            case JUMP -> 6;
            case CROUCH -> 7;
            case HEAVY -> 8;
            case HEAVY_SECOND -> 9;
            case RUN_HEAVY -> 10;
            case AIR_HEAVY -> 11;
        };
    }

    /** Rebuild the catalogue from the census file, so a census written in an earlier session still
     *  counts after a restart. */
    private static Catalogue readCatalogue(Path file) {
        List<Entry> attacks = new ArrayList<>();
        Map<String, String[]> kits = new LinkedHashMap<>();
        Map<String, String> charges = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only id, mod, kinds, the first contact value (contact start), reach and tags are
                // read back. The other JSON fields are written for readers of the file. An
                // "attacks" array is required, while "kinds", "kits" and "charges" may be absent.
                for (JsonElement el : root.getAsJsonArray("attacks")) {
                    JsonObject a = el.getAsJsonObject();
                    List<String> tags = new ArrayList<>();
                    a.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString()));
                    JsonArray contact = a.getAsJsonArray("contact");
                    attacks.add(new Entry(a.get("id").getAsString(), a.get("mod").getAsString(),
                        a.has("kinds") ? a.get("kinds").getAsString() : "N", contact.get(0).getAsFloat(),
                        a.get("reach").getAsFloat(), String.join(",", tags)));
                }
                if (root.has("kits")) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("kits").entrySet()) {
                        JsonArray ids = e.getValue().getAsJsonArray();
                        String[] slots = new String[ids.size()];
                        for (int i = 0; i < slots.length; i++) slots[i] = ids.get(i).getAsString();
                        kits.put(e.getKey(), slots);
                    }
                }
                if (root.has("charges")) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("charges").entrySet()) {
                        charges.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            BksInvaders.LOGGER.warn("[invaders census] could not read {}: {}", file, e.toString());
        }
        // The kits and charges maps read from the file keep file order.
        return new Catalogue(List.copyOf(attacks), kits, charges);
    }

    public static boolean running() { return JOB != null; }
    public static boolean isBody(InvaderEntity e) { return JOB != null && JOB.body == e; }

    public static void onStarted(MinecraftServer server) { start(server, false, null); }

    /**
     * Start a census. Returns false when one is already running, the animations cannot be listed or
     * the body can't be made. A JOB, not a loop: every server tick runs it until the budget is spent,
     * then returns - so a census can never freeze a tick.
     *
     * @param report when non-null, called once with a one-line SUMMARY when the census finishes. The
     *        full per-subject dump lands in bks_invaders/census.txt.
     */
    public static boolean start(MinecraftServer server, boolean force, @Nullable java.util.function.Consumer<String> report) {
        if (JOB != null) return false;
        ServerLevel level = server.m_129783_();
        Map<ResourceLocation, AnimationManager.AnimationAccessor<? extends StaticAnimation>> attacks;
        try {
            // Only BIPED attacks: the census plays them through a humanoid armature, so keep attack
            // animations whose armature is the humanoid rig.
            attacks = AnimationManager.getInstance().getAnimations(acc -> {
                try {
                    yesman.epicfight.api.animation.types.StaticAnimation a = acc.get();
                    return a instanceof yesman.epicfight.api.animation.types.AttackAnimation
                        && a.getArmature() != null
                        && a.getArmature().get() instanceof yesman.epicfight.model.armature.HumanoidArmature;
                } catch (RuntimeException | LinkageError e) { return false; }
            });
        } catch (RuntimeException e) {
            BksInvaders.LOGGER.warn("[invaders census] could not list the animations: {}", e.toString());
            return false;
        }
        List<Item> weapons = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            try {
                var cap = EpicFightCapabilities.getItemStackCapability(new ItemStack(item));
                // Only items whose capability is a WeaponCapability and not the EMPTY capability
                // are queued. An item that throws is left out.
                if (cap instanceof WeaponCapability && cap != CapabilityItem.EMPTY) weapons.add(item);
            } catch (RuntimeException | LinkageError ignored) { }
        }
        // The identity of everything just read, written with the census so a listing from another
        // set of attacks and weapons can be told apart.
        String stamp = "v4 " + attacks.size() + " attacks, " + weapons.size() + " weapons, "
            + new java.util.TreeMap<>(attacks).keySet().hashCode();
        Path dir = Paths.get("bks_invaders");
        // A start that is not forced skips the census when the listing already carries this stamp.
        if (!force && stamp.equals(readStamp(dir.resolve("census.txt")))) return false;
        InvaderEntity body = InvaderEntities.INVADER.get().m_20615_(level);
        // No body means no census and no job.
        if (body == null) return false;
        BlockPos spawn = level.m_220360_();
        body.m_7678_(spawn.m_123341_() + 0.5, level.m_141937_() + 1, spawn.m_123343_() + 0.5, 0f, 0f);
        // The item given here is the one the body returns to between ticks, and the one skills and
        // leftover attacks are read with.
        body.dressAs(Personality.of(Archetype.DUELIST, 5), new ItemStack(Items.f_42383_), "Census", "", level.m_213780_());
        body.m_6842_(true);   // the body is never SEEN
        body.m_20331_(true);
        body.m_21557_(true);
        body.m_20242_(true);
        body.m_20225_(true);
        body.m_20340_(false);
        // The tag lets isCensusTagged recognise a census body by its tags alone.
        body.m_20049_(BODY_TAG);
        level.m_7967_(body);
        // JOB is set last, so a start that returns false early leaves no job and running() stays
        // false.
        JOB = new Job(body, stamp, dir, weapons, attacks, report);
        BksInvaders.LOGGER.info("[invaders census] started: {} weapons, {} biped attack animations",
            weapons.size(), attacks.size());
        return true;
    }

    /** Stop now: remove the body. Nothing is written. */
    public static void stop() {
        Job j = JOB;
        JOB = null;
        // Only the body is removed. KNOWN and the catalogue keep what an earlier census published.
        if (j != null) j.body.m_146870_();
    }

    /** Run the armed census for one tick; does nothing when none is running. An escaping exception
     *  stops THIS census cleanly (body discarded) and is logged as an error, rather than leaving a
     *  body in the world. */
    public static void tick(MinecraftServer server) {
        Job j = JOB;
        if (j == null) return;
        try {
            // finish() runs once, on the tick step() reports done. JOB is cleared after it, so an
            // exception in finish() also reaches the catch and removes the body.
            if (j.step()) {
                j.finish();
                JOB = null;
            }
        } catch (RuntimeException | LinkageError e) {
            BksInvaders.LOGGER.error("[invaders census] stopped", e);
            j.body.m_146870_();
            JOB = null;
        }
    }

    /** The census in progress on the shared body, or null when none is running. */
    @Nullable private static Job JOB;
    /** The tag every census body carries - what {@link #isCensusTagged} reads. */
    private static final String BODY_TAG = "bks_invaders_census";
    /** How long one tick may work on the census. */
    private static final long BUDGET_NANOS = 6_000_000L;

    public static boolean isCensusTagged(InvaderEntity e) { return e.m_19880_().contains(BODY_TAG); }

    /** The stamp line of a census listing, or null when there is none. */
    @Nullable private static String readStamp(Path file) {
        try {
            if (!Files.exists(file)) return null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // 7 is the length of "stamp: ".
                if (line.startsWith("stamp: ")) return line.substring(7);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static final class Job {
        final InvaderEntity body;
        final String stamp;
        final Path dir;
        /**
         * Each entry is {Item, grip}, with grip 0, 1 or 2 in the order the class note lists. For
         * example, 40 weapons queue 120 entries.
         */
        final java.util.Deque<Object[]> weaponQueue = new java.util.ArrayDeque<>();   // {Item, gripIndex}
        final java.util.Deque<yesman.epicfight.skill.Skill> skillQueue = new java.util.ArrayDeque<>();
        final java.util.Deque<Map.Entry<ResourceLocation, AnimationManager.AnimationAccessor<? extends StaticAnimation>>> animQueue;
        final Map<ResourceLocation, AnimationManager.AnimationAccessor<? extends StaticAnimation>> allAnims;
        @Nullable final java.util.function.Consumer<String> report;
        /**
         * The first reading of each attack is kept. Weapons are read before skills and skills
         * before leftover animations, so a move's context (heavy, airborne, hyper armor) is
         * attached whenever a weapon plays the attack.
         */
        final Map<String, Attack> attacks = new LinkedHashMap<>();         // every attack ever read, by id
        final Map<String, List<String>> weaponLines = new LinkedHashMap<>(); // weapon id -> "  light#2 <id> contact...", in discovery order
        final Map<String, List<String>> skillLines = new LinkedHashMap<>();
        final Map<yesman.epicfight.skill.Skill, String> skillWeapon = new java.util.IdentityHashMap<>();
        final List<String> failures = new ArrayList<>();
        SourceArtCatalogue.Snapshot sourceArts;
        final List<String> noMoveset = new ArrayList<>();
        final Map<String, String[]> kits = new LinkedHashMap<>();
        final Map<String, String> charges = new LinkedHashMap<>();
        int weaponsRead;
        int skillsRead;
        final ItemStack restMain, restOff;

        Job(InvaderEntity body, String stamp, Path dir, List<Item> weapons,
            Map<ResourceLocation, AnimationManager.AnimationAccessor<? extends StaticAnimation>> anims,
            @Nullable java.util.function.Consumer<String> report) {
            this.body = body;
            // These are copies of what the body wears when the job starts, restored at the end of
            // every tick.
            this.restMain = body.m_21205_().m_41777_();
            this.restOff = body.m_21206_().m_41777_();
            this.stamp = stamp;
            this.dir = dir;
            this.report = report;
            for (Item w : weapons) for (int g = 0; g < 3; g++) weaponQueue.add(new Object[]{w, g});
            for (yesman.epicfight.skill.Skill s : CensusSkills.all()) skillQueue.add(s);
            // The leftover animations are sorted by id, so every run reads them in the same order.
            this.animQueue = new java.util.ArrayDeque<>(new java.util.TreeMap<>(anims).entrySet());
            this.allAnims = anims;
        }

        /** Work until the time budget is spent. Returns true when the census is done: every queue is
         *  empty, or the body never got an Epic Fight patch within its first 100 ticks. */
        boolean step() {
            // The budget is checked between items, so one slow weapon, skill or attack can run
            // past it.
            long until = System.nanoTime() + BUDGET_NANOS;
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(body, LivingEntityPatch.class);
            if (patch == null) return body.f_19797_ > 100; // the entity never earned a patch: end
            // Kit.quiet is reset in the finally below, so it is never left on after a tick, even
            // when step() throws.
            Kit.quiet = true; // the kit stays quiet for the whole census
            try {
                while (System.nanoTime() < until) {
                    if (!weaponQueue.isEmpty()) {
                        Object[] entry = weaponQueue.poll();
                        weapon(patch, (Item) entry[0], (int) entry[1]);
                    } else if (!skillQueue.isEmpty()) {
                        skill(patch, skillQueue.poll(), null);
                    } else if (!animQueue.isEmpty()) {
                        // The attacks no weapon or skill surfaced.
                        var e = animQueue.poll();
                        String id = e.getKey().toString();
                        if (!attacks.containsKey(id)) {
                            // A leftover attack is read with the neutral item, not with whatever
                            // the last weapon left in the hands.
                            hold(new ItemStack(Items.f_42383_), ItemStack.f_41583_);
                            Attack a = read(patch, id, e.getValue(), null);
                            if (a != null) a.roles.add("none here (no installed weapon or skill uses it)");
                        }
                    } else return true;
                }
                return false;
            } finally {
                // The census borrowed this body's hands - give them back.
                Kit.quiet = false;
                // Copies again, so the stored rest stacks are never the ones worn and changed.
                try { hold(restMain.m_41777_(), restOff.m_41777_()); } catch (RuntimeException e) {
                    BksInvaders.LOGGER.warn("[invaders census] could not dress the body again: {}", e.toString());
                }
            }
        }

        /** Hold a weapon - equipment only. */
        void hold(ItemStack main, ItemStack off) {
            body.m_8061_(EquipmentSlot.MAINHAND, main);
            body.m_8061_(EquipmentSlot.OFFHAND, off);
        }

        /** One weapon in one grip: read the kit it plays on the body's own patch and record the
         *  catalogue rows. Grip 0 also reads the weapon's innate skill. */
        void weapon(LivingEntityPatch<?> patch, Item item, int gripIndex) {
            ItemStack stack = new ItemStack(item);
            // Grip 0 has an empty off hand, grip 1 a second item in the off hand, and grip 2 a
            // second copy of the weapon.
            ItemStack off = gripIndex == 0 ? ItemStack.f_41583_
                : gripIndex == 1 ? new ItemStack(Items.f_42740_) : new ItemStack(item);
            hold(stack, off);
            String id = Census.key(item);
            try {
                // Only a weapon whose OWN moveset is live reads as melee; the rest are listed apart.
                if (!WeaponKit.hasOwnCombo(patch)) {
                    // Only grip 0 records the weapon, so it is listed once. Grips 1 and 2 still
                    // come off the queue and return here.
                    if (gripIndex == 0) noMoveset.add(id);
                    return; // neither grip of a moveset-less weapon reads melee
                }
                Grip grip = Grip.of(patch);
                String label = id + " " + grip;
                List<String> lines = weaponLines.computeIfAbsent(id, k -> new ArrayList<>());
                // DEDUPLICATE: never list the same weapon + grip twice.
                String gripTag = "(" + grip + ")";
                // Grip.of reads the grip the patch actually resolved. Two grip indexes that
                // resolve to the same grip are listed once, under the first.
                if (lines.stream().anyMatch(l -> l.contains(gripTag))) return;
                Kit kit = Kit.of(patch);
                // A weapon counts as read once, at grip 0, and only when it has its own moveset.
                if (gripIndex == 0) weaponsRead++;
                lines.add(String.format(java.util.Locale.ROOT, "  %s %s: %d lights%s%s%s%s%s%s", kit.family, gripTag,
                    kit.lights.size(), kit.dash != null ? ", dash" : "", kit.jump != null ? ", jump" : "",
                    kit.crouch != null ? ", crouch" : "",
                    kit.heavy != null ? ", heavy (charge " + kit.minCharge + "-" + kit.maxCharge + ")" : "",
                    kit.runHeavy != null ? ", running heavy" : "", kit.airHeavy != null ? ", jumping heavy" : ""));
                for (Move m : kit.all) {
                    String role = m.role + (m.index >= 0 ? "#" + (m.index + 1) : "") + " of " + label;
                    String aid = m.animation.registryName() + "";
                    Attack a = attacks.get(aid);
                    if (a == null) {
                        // The first reading of an attack is kept; later finds only add roles.
                        a = new Attack(aid, m.profile, m);
                        attacks.put(a.id, a);
                    }
                    a.roles.add(role);
                    // WRITE THE KIT: each weapon + grip gets twelve slots, blank where it has no move.
                    int slot = Census.slotOf(m);
                    // Slots start as "" rather than null, because str() calls replace on every
                    // value when the kits are written.
                    if (slot >= 0) kits.computeIfAbsent(id + "|" + grip.name(), k -> { String[] s = new String[12]; java.util.Arrays.fill(s, ""); return s; })[slot] = aid;
                    // A CHARGED move records the charge animation it holds (the first one found).
                    if (m.charge != null && m.role.charged()) {
                        // The first charge found for an attack wins; later weapons do not
                        // overwrite it.
                        charges.putIfAbsent(aid, m.charge.registryName() + "");
                    }
                    lines.add("    " + m.role + (m.index >= 0 ? "#" + (m.index + 1) : "") + " " + aid + " " + summary(a.profile) + " " + a.tags);
                }
                // THE WEAPON'S INNATE SKILL, read here so it is listed as that weapon's. Only the first
                // weapon that carries a skill reads it; the skill then leaves the skill queue.
                if (gripIndex == 0) {
                    Object innate = WeaponKit.innateSkillOf(patch, stack);
                    if (innate instanceof yesman.epicfight.skill.Skill sk && !skillWeapon.containsKey(sk)) {
                        skillWeapon.put(sk, id);
                        skill(patch, sk, id); // skill() skips a skill already listed, so this never doubles
                        // A skill claimed as innate leaves the queue, so it is not read again as a
                        // standalone skill.
                        skillQueue.remove(sk);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                // Failures at grips 1 and 2 are not listed. Only the grip 0 failure is reported.
                if (gripIndex == 0) failures.add("weapon " + id + ": " + e);
            }
        }

        /** One skill: find the attacks it plays and record them under the SKILL's id; an attack
         *  already read (a weapon's combo re-surfacing) is not read twice. */
        void skill(LivingEntityPatch<?> patch, yesman.epicfight.skill.Skill skill, @Nullable String weapon) {
            String id;
            try { id = skill.getRegistryName() + ""; } catch (RuntimeException e) { return; }
            // A skill is listed once. Its id keys both this check and the lines.
            if (skillLines.containsKey(id)) return;
            // A standalone skill is read with the neutral item and an empty off hand. An innate
            // skill keeps the weapon that weapon() just put in hand.
            if (weapon == null) hold(new ItemStack(Items.f_42383_), ItemStack.f_41583_);
            List<String> lines = new ArrayList<>();
            String category;
            try { category = skill.getCategory() + ""; } catch (RuntimeException e) { category = "?"; }
            List<AnimationManager.AnimationAccessor<?>> found = new ArrayList<>();
            try { collect(skill, skill.getClass(), found); } catch (RuntimeException | LinkageError e) {
                failures.add("skill " + id + ": its fields could not be read (" + e + ")"); }
            // THE SECOND WAY IN: the static accessor fields the skill's OWN CODE references, read from
            // its class files - reaches accessors the skill instance holds no field for.
            try { referenced(skill.getClass(), found); } catch (RuntimeException | LinkageError e) {
                failures.add("skill " + id + ": its code could not be read (" + e + ")"); }
            // THE LAST WAY IN, when nothing found is an attack: animations of the skill's namespace
            // whose path contains the skill's own path.
            if (!anyAttack(found)) {
                String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "";
                String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
                for (var e : allAnims.entrySet()) { ResourceLocation rl = e.getKey();
                    // Short paths are skipped so a name of three letters or fewer does not match
                    // many clips. For example, path "sweep" picks up "mod:biped/sweep_heavy" but
                    // not other namespaces.
                    if (rl.m_135827_().equals(ns) && path.length() >= 4 && rl.m_135815_().contains(path)) found.add(e.getValue()); }
            }
            // DECLARED ALIASES: clips a skill plays that nothing in it reaches, declared in
            // SkillAnimationAliases and resolved by EXACT key.
            for (String extra : SkillAnimationAliases.additional(id)) {
                for (var e : allAnims.entrySet()) if (extra.equals(e.getKey().toString()) && !found.contains(e.getValue())) found.add(e.getValue());
            }
            int attacks = 0;
            for (AnimationManager.AnimationAccessor<?> acc : found) {
                String aid; try { aid = acc.registryName() + ""; } catch (RuntimeException | LinkageError e) { continue; }
                Attack a = this.attacks.get(aid);
                // Only attacks not yet read are measured. Attacks that a weapon or another skill
                // already read just gain this skill's role.
                if (a == null) a = read(patch, aid, acc, null);
                if (a != null) { attacks++; a.roles.add("SKILL " + id + (weapon != null ? " (innate of " + weapon + ")" : ""));
                    lines.add("    " + aid + " " + summary(a.profile) + " " + a.tags); }
            }
            // The header goes first. For example, "  IDENTITY: 2 attack clips (+1 other clips)"
            // counts every clip found that is not a readable attack.
            lines.add(0, "  " + category + (weapon != null ? ", innate of " + weapon : "") + ": " + attacks + " attack clip" + (attacks == 1 ? "" : "s") + (found.size() > attacks ? " (+" + (found.size() - attacks) + " other clips)" : ""));
            skillLines.put(id, lines);
            skillsRead++;
        }

        /** Read one attack off the body's own patch. The {@code move} is where it came from - null for a
         *  skill attack, which the report lists as a bare SKILL find. */
        @Nullable Attack read(LivingEntityPatch<?> patch, String id, AnimationManager.AnimationAccessor<?> acc, @Nullable Move move) {
            try {
                Object anim = acc.get();
                // Non-attack clips return null without being listed as a failure. An attack
                // without a contact phase is listed.
                if (!(anim instanceof AttackAnimation aa)) return null;
                AttackProfile p = AttackProfile.of(aa, patch);
                if (p == null) { failures.add("attack " + id + ": no contact phase to read"); return null; }
                Attack a = new Attack(id, p, move);
                attacks.put(id, a);
                return a;
            } catch (RuntimeException | LinkageError e) {
                failures.add("attack " + id + ": " + e);
                return null;
            }
        }

        /** Remove the body, publish the findings in memory and write them to disk once. */
        void finish() {
            // The body is removed first, so nothing after it can leave the body in the world.
            body.m_146870_();
            sourceArts = SourceArtCatalogue.read();
            // KNOWN is an immutable copy, so readers never see the job's map change.
            KNOWN = Map.copyOf(attacks);
            // PUBLISH the catalogue in-process NOW, so this run's attacks are seen without reading
            // the file back.
            java.util.List<Entry> entries = new java.util.ArrayList<>();
            for (Attack a : attacks.values())
                entries.add(new Entry(a.id, a.mod, kindsOf(a.roles), a.profile.contactStart, a.profile.reach, String.join(",", a.tags)));
            // The catalogue is published before writing, so a failed write still leaves this run's
            // findings in memory. Map.copyOf does not keep order; the file does.
            CATALOGUE = new Catalogue(List.copyOf(entries), Map.copyOf(kits), Map.copyOf(charges));
            try {
                Files.createDirectories(dir);
                // census.txt is written before census.json. If the JSON write fails, the text
                // listing may still exist.
                Files.write(dir.resolve("census.txt"), text(), StandardCharsets.UTF_8);
                Files.writeString(dir.resolve("census.json"), json(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                BksInvaders.LOGGER.warn("[invaders census] could not write: {}", e.toString());
            }
            String summary = String.format(java.util.Locale.ROOT,
                "census: %d attacks from %d mods (%d jumpable), %d weapons, %d skills, %d could not be read - bks_invaders/census.txt",
                attacks.size(), byMod().size(),
                attacks.values().stream().filter(a -> a.tags.contains("jumpable")).count(),
                weaponsRead, skillsRead, failures.size());
            BksInvaders.LOGGER.info("[invaders census] {}", summary);
            if (report != null) report.accept(summary);
        }

        /** Group the discovered attacks by the mod that ships them (sorted by mod). */
        Map<String, List<Attack>> byMod() {
            Map<String, List<Attack>> by = new java.util.TreeMap<>();
            for (Attack a : attacks.values()) by.computeIfAbsent(a.mod, k -> new ArrayList<>()).add(a);
            return by;
        }

        /** The attack census, human-readable. */
        List<String> text() {
            List<String> out = new ArrayList<>();
            out.add("BK's Invaders - the attack census");
            out.add("stamp: " + stamp);
            out.add(String.format(java.util.Locale.ROOT, "%d attacks from %d mods, %d weapons, %d skills.",
                attacks.size(), byMod().size(), weaponsRead, skillsRead));
            out.add("Each attack: when it hurts (contact, seconds), how far (reach, blocks), its TAGS (what the invader reads off it), the");
            out.add("COUNTERS those tags give the invader, and its ROLES (where it was found = what it can be assigned to).");
            out.add("");
            out.add("== by mod ==");
            for (var e : byMod().entrySet()) {
                long jump = e.getValue().stream().filter(a -> a.tags.contains("jumpable")).count();
                out.add(String.format(java.util.Locale.ROOT, "  %-24s %4d attacks, %3d jumpable", e.getKey(), e.getValue().size(), jump));
            }
            out.add("");
            out.add("== weapons ==");
            for (var e : weaponLines.entrySet()) { out.add(e.getKey()); out.addAll(e.getValue()); }
            out.add("");
            out.add("== skills ==");
            for (var e : skillLines.entrySet()) { out.add(e.getKey()); out.addAll(e.getValue()); }
            out.add("");
            out.add("== authored source-art stages (metadata, not melee contacts) ==");
            if (sourceArts != null) out.addAll(sourceArts.lines());
            out.add("");
            out.add("== every attack ==");
            for (var e : byMod().entrySet()) {
                out.add("-- " + e.getKey());
                for (Attack a : e.getValue()) {
                    out.add("  " + a.id + " " + summary(a.profile));
                    out.add("      tags: " + String.join(", ", a.tags));
                    out.add("      counters: " + String.join("; ", countersOf(a.tags)));
                    out.add("      roles: " + String.join("; ", a.roles));
                }
            }
            out.add("");
            out.add("== weapons with no moveset of their own (Epic Fight's fists; bows, tools) ==");
            out.add("  " + String.join(", ", noMoveset));
            out.add("");
            out.add("== could not be read ==");
            if (failures.isEmpty()) out.add("  (none)");
            for (String f : failures) out.add("  " + f);
            return out;
        }

        /** The attack census, machine-readable: every attack plus the stamp it was measured against,
         *  the kits and the charges. */
        String json() {
            StringBuilder sb = new StringBuilder("{\n\"stamp\": ").append(str(stamp)).append(",\n\"attacks\": [\n");
            boolean first = true;
            for (Attack a : attacks.values()) {
                if (!first) sb.append(",\n"); first = false;
                AttackProfile p = a.profile;
                // Locale.ROOT keeps a dot as the decimal separator, so the numbers stay valid JSON
                // whatever the server's locale.
                sb.append(String.format(java.util.Locale.ROOT,
                    "{\"id\": %s, \"mod\": %s, \"contact\": [%.3f, %.3f], \"total\": %.3f, \"reach\": %.2f, "
                        + "\"peakHeight\": %.2f, \"kinds\": %s, \"tags\": %s, \"counters\": %s, \"roles\": %s}",
                    str(a.id), str(a.mod), p.contactStart, p.contactEnd, p.totalTime, p.reach, p.heightAtPeak,
                    str(kindsOf(a.roles)),
                    arr(a.tags), arr(countersOf(a.tags)), arr(a.roles)));
            }
            sb.append("\n],\n\"kits\": {");
            boolean firstKit = true;
            for (var e : kits.entrySet()) {
                sb.append(firstKit ? "\n" : ",\n").append(str(e.getKey())).append(": ").append(arr(java.util.Arrays.asList(e.getValue())));
                firstKit = false;
            }
            sb.append("\n},\n\"charges\": {");
            boolean firstCharge = true;
            for (var e : charges.entrySet()) {
                sb.append(firstCharge ? "\n" : ",\n").append(str(e.getKey())).append(": ").append(str(e.getValue()));
                firstCharge = false;
            }
            sb.append("\n},\n\"sourceArts\": ").append(sourceArts == null ? "{}" : sourceArts.json().toString());
            sb.append(",\n\"failures\": ").append(arr(failures)).append("\n}\n");
            return sb.toString();
        }
    }

    private Census() {}

    /**
     * Harvest the {@code AnimationAccessor}s a skill instance holds in its fields (static or not),
     * walking its class and superclasses up to and including {@link Skill}.
     */
    private static void collect(Object owner, Class<?> cls,
                                List<AnimationManager.AnimationAccessor<?>> out) {
        // Instance fields are read from the skill object and static fields with a null owner. Both
        // can hold the accessors a skill plays.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try { fields = c.getDeclaredFields(); } catch (RuntimeException | LinkageError e) { continue; } // an unresolvable type: not ours to report
            for (Field f : fields) {
                // A primitive field can never hold an accessor, so it is not read.
                if (f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(Modifier.isStatic(f.getModifiers()) ? null : owner);
                    gather(v, out, 0);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* unreadable field: skip */ }
            }
            // The superclasses of Skill are not walked.
            if (c == yesman.epicfight.skill.Skill.class) break; // Skill is the last class walked
        }
    }

    /**
     * Find the animation(s) inside one value: an {@link AnimationManager.AnimationAccessor}, a
     * {@code ComboNode} combo tree, or a collection, map or array of those - to a bounded depth.
     */
    private static void gather(@Nullable Object value, List<AnimationManager.AnimationAccessor<?>> out, int depth) {
        // Depth counts nesting inside one field: the field value is depth 0, so a list of lists of
        // accessors is still reached, but a third level of nesting is not. Combo trees are walked
        // separately and ignore this bound.
        if (value == null || depth > 2) return;
        if (value instanceof AnimationManager.AnimationAccessor<?> acc) {
            // List.contains compares with equals, so the same accessor reached through two fields
            // is listed once.
            if (!out.contains(acc)) out.add(acc);
        } else if (isComboNode(value.getClass())) {
            // A ComboNode hands out its animations through methods, so walk the tree by those.
            walkCombo(value, out, Collections.newSetFromMap(new IdentityHashMap<>()));
        } else if (value instanceof Collection<?> coll) {
            for (Object x : coll) gather(x, out, depth + 1);
        } else if (value instanceof Map<?, ?> map) {
            for (Object x : map.values()) gather(x, out, depth + 1);
        } else if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            for (int i = 0, n = java.lang.reflect.Array.getLength(value); i < n; i++) {
                gather(java.lang.reflect.Array.get(value, i), out, depth + 1);
            }
        }
        // else: a leaf value not worth walking
    }

    /**
     * Does the harvest reach an ATTACK animation? True only when an accessor resolves to an
     * AttackAnimation.
     */
    private static boolean anyAttack(List<AnimationManager.AnimationAccessor<?>> found) {
        for (AnimationManager.AnimationAccessor<?> acc : found) {
            try { if (acc.get() instanceof yesman.epicfight.api.animation.types.AttackAnimation) return true; }
            catch (RuntimeException | LinkageError e) { /* an attack this sweep cannot resolve is no proof */ }
        }
        return false;
    }

    /** Is this class, or one of its superclasses, named {@code ComboNode}? */
    private static boolean isComboNode(Class<?> c) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            // Matched by simple name only, so a class called ComboNode in any package counts as a
            // combo tree.
            if (k.getSimpleName().equals("ComboNode")) return true;
        }
        return false;
    }

    /** Walk a combo tree through its own methods: each node's accessor, its children and its
     *  condition nodes. Every node is visited once, up to a bounded count. */
    private static void walkCombo(@Nullable Object node, List<AnimationManager.AnimationAccessor<?>> out, Set<Object> seen) {
        // The identity set visits each node once, so a tree that loops back on itself still ends.
        // The size check stops the walk after about 4096 nodes.
        if (node == null || seen.size() > 4096 || !seen.add(node)) return;
        try {
            Class<?> c = node.getClass();
            // Each step looks its method up by name. A node lacking one throws, and the catch
            // skips whatever steps of that node remain. Accessors and children already collected
            // are kept.
            if (c.getMethod("getAnimationAccessor").invoke(node) instanceof AnimationManager.AnimationAccessor<?> a
                    && !out.contains(a)) out.add(a);
            if (c.getMethod("getChildren").invoke(node) instanceof Collection<?> kids) {
                for (Object k : kids) walkCombo(k, out, seen);
            } else if (c.getMethod("getChildren").invoke(node) instanceof Map<?, ?> kids) {
                for (Object k : kids.values()) walkCombo(k, out, seen);
            }
            if (c.getMethod("getConditionNodes").invoke(node) instanceof Collection<?> alts) {
                for (Object k : alts) walkCombo(k, out, seen);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* not a readable node: skip */ }
    }

    /**
     * Find the animation accessors a skill's code REFERENCES: read each class file from the skill's
     * class up to (not including) {@link Skill}, take the accessor-typed fields it references from
     * its constant pool, and read the static ones by reflection. Every step is shielded and skipped
     * rather than failing the skill.
     */
    private static void referenced(Class<?> cls, List<AnimationManager.AnimationAccessor<?>> out) {
        // The walk stops before Skill itself, unlike collect(), which includes Skill.
        for (Class<?> c = cls; c != null && c != Skill.class && c != Object.class; c = c.getSuperclass()) {
            // Class.getName keeps '$' for nested classes, so the resource path of a nested skill
            // class also resolves. A null stream means the class file is not reachable as a
            // resource, and that class is skipped.
            try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
                if (in == null) continue;
                for (String[] ref : accessorRefs(in.readAllBytes())) {
                    try {
                        // Passing false to forName loads without initialising. A static field's
                        // value is still read below.
                        Field f = Class.forName(ref[0].replace('/', '.'), false, c.getClassLoader()).getDeclaredField(ref[1]);
                        // Only static fields can be read here, because there is no instance of the
                        // declaring class to read an instance field from.
                        if (!Modifier.isStatic(f.getModifiers())) continue;
                        f.setAccessible(true);
                        gather(f.get(null), out, 0);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* unreadable field: skip */ }
                }
            } catch (IOException | RuntimeException | LinkageError e) { /* unreadable class file: skip */ }
        }
    }

    /**
     * The field references of a class file whose type is an animation accessor, as
     * {@code {declaringClassInternalName, fieldName}} pairs - read from the constant pool only.
     */
    private static List<String[]> accessorRefs(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        in.readInt();             // magic
        in.readUnsignedShort();   // minor version
        in.readUnsignedShort();   // major version
        int n = in.readUnsignedShort();
        String[] utf = new String[n];
        int[] cls = new int[n];
        // One slot per constant-pool index so that index-based lookups below land directly. Index
        // 0 is never used by the class file format, which is why both loops start at 1.
        int[] refClass = new int[n];
        int[] refNat = new int[n];
        int[] natName = new int[n];
        int[] natType = new int[n];
        boolean[] field = new boolean[n];
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            // Every tag must be consumed at its exact width, or every later entry is misread. An
            // unknown tag cannot be skipped because its width is not known. It throws instead, and
            // referenced() then drops the whole class file.
            switch (tag) {
                case 1 -> utf[i] = in.readUTF();
                case 3, 4, 17, 18 -> in.readInt();
                case 5, 6 -> { in.readLong(); i++; } // longs and doubles take two slots
                case 7 -> cls[i] = in.readUnsignedShort();
                case 8, 16, 19, 20 -> in.readUnsignedShort();
                // Only field references (tag 9) are flagged. Method and interface-method
                // references (10, 11) are parsed so their bytes are consumed, but they never
                // produce a result.
                case 9 -> {
                    field[i] = true;
                    refClass[i] = in.readUnsignedShort();
                    refNat[i] = in.readUnsignedShort();
                }
                case 10, 11 -> {
                    refClass[i] = in.readUnsignedShort();
                    refNat[i] = in.readUnsignedShort();
                }
                case 12 -> {
                    natName[i] = in.readUnsignedShort();
                    natType[i] = in.readUnsignedShort();
                }
                case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
                default -> throw new IOException("constant tag " + tag);
            }
        }
        List<String[]> refs = new ArrayList<>();
        for (int i = 1; i < n; i++) {
            if (!field[i]) continue;
            // Fieldref points to a NameAndType, which points to the descriptor string. The match
            // is on the descriptor's ending, so both the nested accessor type and an AssetAccessor
            // qualify, in whatever package they sit.
            String type = utf[natType[refNat[i]]];
            if (type != null && (type.endsWith("AnimationManager$AnimationAccessor;") || type.endsWith("asset/AssetAccessor;"))) {
                // The class name is the internal form with slashes, for example "a/b/Clips".
                // referenced() turns it back into a dotted name.
                refs.add(new String[]{utf[cls[refClass[i]]], utf[natName[refNat[i]]]});
            }
        }
        return refs;
    }

    /** What the invader reads off one attack. */
    public static List<String> tagsOf(AttackProfile p, @Nullable Move m) {
        List<String> t = new ArrayList<>();
        // An attack thrown from the air, or played by an airborne move, never gets "jumpable". It
        // is tagged "air" instead.
        if (!p.airAttack() && (m == null || !m.role.airborne())) {
            if (p.jumpable()) {
                t.add("jumpable");
                if (p.easyJump()) t.add("easy_jump");
            }
        } else {
            t.add("air");
        }
        // The sweep and speed tags are enum names in lower case, and countersOf() tests those
        // exact spellings ("thrust", "vertical", "horizontal", "fast", "slow"). Renaming an enum
        // constant silently drops its counter.
        t.add(p.sweep.name().toLowerCase(Locale.ROOT));
        t.add(p.speed.name().toLowerCase(Locale.ROOT));
        if (p.open.length > 1) t.add("multi_hit");
        // Reach of 3.5 or more is long and under 2.0 is short. A reach of 2.8, for example, gets
        // neither tag.
        if (p.reach >= 3.5f) t.add("long_reach");
        else if (p.reach < 2.0f) t.add("short_reach");
        if (p.gapCloser()) t.add("lunge");
        if (p.longStagger) t.add("long_stagger");
        // Hyper armor and "heavy" come only from a move. An attack first read through a skill or
        // on its own never carries them.
        if (m != null && m.haFrom >= 0f) t.add("hyper_armor");
        // The sign of lowSide picks the side; zero and air attacks get no side tag.
        if (p.lowSide != 0 && !p.airAttack()) t.add(p.lowSide > 0 ? "low_on_right" : "low_on_left");
        if (m != null && m.role.heavy()) t.add("heavy");
        return t;
    }

    /** The counters the tags give the invader, in words. */
    public static List<String> countersOf(List<String> tags) {
        List<String> c = new ArrayList<>();
        // Each tag adds its own line in this fixed order. When no tag applies, the single line
        // "rolled on the contact" is used.
        if (tags.contains("air")) c.add("never jumped (thrown from the air): rolled or backed out of");
        if (tags.contains("jumpable")) {
            // A jumpable heavy gets the jump-attack follow-up. Any other jumpable attack only gets
            // the timing line, with the easy note when tagged.
            c.add(tags.contains("heavy") ? "jumped (most heavies), the apex timed on the contact, then a jump attack"
                : "can be jumped, the apex timed on the contact" + (tags.contains("easy_jump") ? " (easy: low and short)" : ""));
        }
        if (tags.contains("thrust") || tags.contains("vertical")) c.add("rolled to the side, not back");
        if (tags.contains("horizontal") && !tags.contains("jumpable")) c.add("rolled through on the i-frames or backed out of");
        if (tags.contains("multi_hit")) c.add("waited out: the roll goes after the last hit");
        if (tags.contains("lunge")) c.add("not out-run backwards: a side roll");
        if (tags.contains("long_reach")) c.add("spaced for: it stands off beyond the reach");
        if (tags.contains("fast")) c.add("rolled early or guarded; not traded with");
        if (tags.contains("slow")) c.add("punished: it steps in during the wind-up or after the whiff");
        if (tags.contains("long_stagger")) c.add("never traded into (a long stagger)");
        if (tags.contains("hyper_armor")) c.add("not interrupted: hyper armor");
        if (c.isEmpty()) c.add("rolled on the contact");
        return c;
    }

    /** Contact window and reach, one line. */
    static String summary(AttackProfile p) {
        return String.format(Locale.ROOT, "contact %.2f-%.2f reach %.1f", p.contactStart, p.contactEnd, p.reach);
    }

    /** An item's registry id, or its own text when it has none. */
    static String key(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id == null ? item.toString() : id.toString();
    }

    /** A JSON string literal. */
    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A JSON array of strings. */
    private static String arr(List<String> l) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(str(l.get(i)));
        }
        return sb.append(']').toString();
    }
}
