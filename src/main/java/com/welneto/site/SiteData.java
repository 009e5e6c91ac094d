/*
 * Keeps a per-level record of captured cuboid areas and periodically rebuilds each one from its
 * snapshot. capture copies the blocks, block-entity tags and eligible resident bandits into a Site
 * and tags those bandits in their persistent data. tick later bumps the site's generation,
 * discards every entity still tagged for it, rewrites blocks in budgeted steps and respawns the
 * residents from their saved tags. Defeats of tagged residents are counted per generation, and
 * clearing every slot queues a milestone for each contributing player; a chest bound with
 * bindInvasion can start one invasion per generation. Everything, including a half-finished
 * reset's cursor, is written to and read back from the level's saved data.
 */
package com.welneto.site;

import com.welneto.BksInvaders;
import com.welneto.colosseum.Matches;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.KingReinforcements;
import com.welneto.invasion.InvasionData;
import com.welneto.invasion.Invasions;
import com.welneto.progression.Milestones;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public final class SiteData extends SavedData {
    /**
     * Keys that mark writes into an entity's persistent data: the owning site id, the generation
     * it belongs to, its resident slot (-1 for an invader) and the dimension id of the level that
     * tagged it.
     */
    public static final String OWNER = "bks_reset_site", GENERATION = "bks_reset_generation", SLOT = "bks_reset_slot", DIMENSION = "bks_reset_dimension";
    /**
     * The 128-per-axis limit alone is not enough, so MAX_VOLUME also caps a capture (128 × 128 ×
     * 16 reaches it exactly). BLOCK_BUDGET is the number of steps tick may spend per call, shared
     * by every site in this level.
     */
    public static final int MAX_VOLUME = 262_144, BLOCK_BUDGET = 1024;
    /**
     * One captured area, with cells stored under a flat index; with sx = 4 and sz = 3, index 17
     * maps to offset x = 17 % 4 = 1, y = 17 / 12 = 1, z = 17 / 4 % 3 = 1 from min.
     */
    public static final class Site {
        public String id;
        public BlockPos min;
        public int sx, sy, sz;
        public boolean full;
        /**
         * interval is the number of ticks between resets, due is the game time at which the next
         * reset may start, and generation counts started resets; cursor is -1 when idle and
         * otherwise the next step, first over the cells to restore and then over resident slots.
         */
        public long interval = 72_000, due, generation; public int cursor = -1;
        /**
         * palette holds each distinct captured state once, and blocks[i] is an index into it for
         * cell i.
         */
        public List<BlockState> palette = new ArrayList<>(); public int[] blocks;
        public Map<Integer, CompoundTag> blockEntities = new LinkedHashMap<>();
        /**
         * residents holds one NBT template per slot; chests lists the cells whose captured block
         * entity was any Container, which is also the cell set a non-full reset restores.
         */
        public List<CompoundTag> residents = new ArrayList<>(); public List<Integer> chests = new ArrayList<>();
        /**
         * invasionChests is a subset of chests; invasionGeneration records the generation whose
         * invasion already fired, starting at -1 so that generation 0 can still trigger one.
         */
        public List<Integer> invasionChests = new ArrayList<>(); public long invasionGeneration = -1;
        /**
         * One bit per resident slot defeated in the current generation, cleared when a reset
         * starts.
         */
        public final BitSet defeated = new BitSet();
        public final Set<UUID> clearContributors = new LinkedHashSet<>();
        // Indices run x first, then z, then y.
        public int volume() { return sx * sy * sz; } public BlockPos pos(int i) { return min.m_7918_(i % sx, i / (sx * sz), i / sx % sz); }
        public AABB bounds() { return new AABB(min.m_123341_(), min.m_123342_(), min.m_123343_(), min.m_123341_() + sx, min.m_123342_() + sy, min.m_123343_() + sz); }
        /**
         * Converts the x and z extent to chunk coordinates with >> 4 and requires each chunk to be
         * present; for min x = -5 and sx = 10 it checks chunk columns -1 through 0, since -5 >> 4
         * is -1 and 4 >> 4 is 0.
         */
        public boolean loaded(ServerLevel level) {
            for (int x = min.m_123341_() >> 4; x <= (min.m_123341_() + sx - 1) >> 4; x++) for (int z = min.m_123343_() >> 4; z <= (min.m_123343_() + sz - 1) >> 4; z++) if (!level.m_7232_(x, z)) return false;
            return true;
        }
    }
    /**
     * Keyed by site id in insertion order, which is also the order in which tick spends its shared
     * budget.
     */
    public final Map<String, Site> sites = new LinkedHashMap<>();
    /**
     * Players owed a clear milestone, kept across saves until rewardClears finds them online and
     * in neither creative nor spectator mode.
     */
    private final Set<UUID> pendingClearAwards = new LinkedHashSet<>();
    /**
     * One instance per level, created empty on first use and read through load afterwards.
     */
    public static SiteData of(ServerLevel level) { return level.m_8895_().m_164861_(SiteData::load, SiteData::new, "bks_invaders_sites"); }
    /**
     * Throws IllegalArgumentException before anything is stored if the id is taken, the level
     * already has 256 sites, the box is too large or leaves build height, a chunk is unloaded, it
     * overlaps another site or a ResidentSites area, or it holds too many or already-owned
     * bandits.
     */
    public Site capture(ServerLevel level, String id, BlockPos first, BlockPos second, boolean full) {
        if (sites.containsKey(id)) throw new IllegalArgumentException("That location already exists; remove it before capturing a new baseline.");
        if (sites.size() >= 256) throw new IllegalArgumentException("This dimension already has 256 reset locations.");
        Site s = new Site(); s.id = id; s.full = full;
        s.min = new BlockPos(Math.min(first.m_123341_(), second.m_123341_()), Math.min(first.m_123342_(), second.m_123342_()), Math.min(first.m_123343_(), second.m_123343_()));
        s.sx = Math.abs(first.m_123341_() - second.m_123341_()) + 1; s.sy = Math.abs(first.m_123342_() - second.m_123342_()) + 1; s.sz = Math.abs(first.m_123343_() - second.m_123343_()) + 1;
        // The product is computed as a long; axes of up to 128 alone would allow 2,097,152 cells,
        // eight times MAX_VOLUME.
        if (s.sx > 128 || s.sy > 128 || s.sz > 128 || (long) s.sx * s.sy * s.sz > MAX_VOLUME) throw new IllegalArgumentException("Location limit: 128 blocks per axis and 262144 blocks total.");
        if (s.min.m_123342_() < level.m_141937_() || s.min.m_123342_() + s.sy > level.m_151558_()) throw new IllegalArgumentException("Location extends outside build height.");
        if (!s.loaded(level)) throw new IllegalArgumentException("Load every chunk of the location before capturing it.");
        boolean overlapsEncounter = sites.values().stream().anyMatch(other -> other.bounds().m_82381_(s.bounds()))
                || ResidentSites.of(level).sites.values().stream().anyMatch(other -> other.bounds().m_82381_(s.bounds()));
        if (overlapsEncounter) throw new IllegalArgumentException("Reset locations cannot overlap.");
        // Only living camp members that are outside the colosseum and are not temporary king
        // reinforcements become resident slots.
        List<InvaderEntity> residents = level.m_6443_(InvaderEntity.class, s.bounds(), e -> e.isCampMember() && e.m_6084_() && !e.inColosseum() && !KingReinforcements.temporary(e));
        if (residents.size() > 128) throw new IllegalArgumentException("At most 128 assigned bandits per location.");
        // Bandits already tagged by this class or carrying the resident-site tag are refused, so
        // no entity belongs to two locations.
        if (residents.stream().anyMatch(e -> e.getPersistentData().m_128441_(OWNER) || e.getPersistentData().m_128441_("bks_resident_reset_site"))) throw new IllegalArgumentException("A bandit here already belongs to a reset location.");
        // The first reset becomes due one interval after the capture.
        s.due = level.m_46467_() + s.interval; s.blocks = new int[s.volume()]; Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        for (int i = 0; i < s.volume(); i++) {
            // computeIfAbsent appends each new state to palette, so its index equals its position
            // there.
            BlockPos p = s.pos(i); BlockState state = level.m_8055_(p); int ix = paletteIndex.computeIfAbsent(state, key -> { s.palette.add(key); return s.palette.size() - 1; }); s.blocks[i] = ix;
            BlockEntity be = level.m_7702_(p); if (be != null) s.blockEntities.put(i, be.m_187480_());
            if (be instanceof Container) s.chests.add(i);
        }
        for (InvaderEntity e : residents) {
            // The template drops its UUID, passengers and leash, so each respawn is a lone entity
            // and tick can assign its own UUID.
            CompoundTag tag = new CompoundTag(); e.m_20223_(tag); tag.m_128473_("UUID"); tag.m_128473_("Passengers"); tag.m_128473_("Leash");
            // Health and the hurt and death timers are overwritten, and PersistenceRequired is
            // set, so respawned copies start alive and are not despawned.
            tag.m_128350_("Health", e.m_21233_()); tag.m_128376_("HurtTime", (short) 0); tag.m_128376_("DeathTime", (short) 0); tag.m_128379_("PersistenceRequired", true);
            s.residents.add(tag);
        }
        // Marking happens after the site is stored, and slot i matches the template at residents
        // index i.
        sites.put(id, s); for (int i = 0; i < residents.size(); i++) mark(residents.get(i), s, i);
        // Camp chests inside the area learn the site id and the first due time.
        for (int i : s.chests) if (level.m_7702_(s.pos(i)) instanceof CampChestEntity chest) chest.bind(id, s.due);
        m_77762_(); return s;
    }
    public void bindInvasion(ServerLevel level, String id, BlockPos pos) {
        Site s = sites.get(id); if (s == null) throw new IllegalArgumentException("Capture the location first."); if (s.cursor >= 0) throw new IllegalArgumentException("Wait for the location reset to finish.");
        BlockState state = level.m_8055_(pos); if (!state.m_60713_(Blocks.f_50087_)) throw new IllegalArgumentException("Choose an ordinary Minecraft chest.");
        Container joined = ChestBlock.m_51511_((ChestBlock) state.m_60734_(), state, level, pos, true); if (joined == null) throw new IllegalArgumentException("The chest is not available.");
        List<Integer> selected = new ArrayList<>();
        for (int i : s.chests) if (level.m_7702_(s.pos(i)) instanceof Container half && contains(joined, half)) selected.add(i);
        // A single chest has 27 slots and a double one 54, so the number of matching captured
        // halves must equal the joined size divided by 27; a double chest with one half outside
        // the site fails this check.
        if (selected.size() * 27 != joined.m_6643_()) throw new IllegalArgumentException("Capture the entire chest, including both halves, inside this location.");
        s.invasionChests = selected; m_77762_();
    }
    /**
     * True when half is the opened container itself or one side of a double-chest pair.
     */
    private static boolean contains(Container opened, Container half) { return opened == half || opened instanceof CompoundContainer pair && pair.m_18927_(half); }
    /**
     * Starts at most one invasion per call, for the first idle site whose bound chest is part of
     * the opened container and whose invasion has not yet fired this generation.
     */
    public void chestOpened(ServerPlayer player, Container opened) {
        ServerLevel level = player.m_284548_(); if (player.m_7500_() || player.m_5833_() || !player.m_6084_() || level.m_46791_() == Difficulty.PEACEFUL || Matches.inMatch(player.m_20148_()) || InvaderEntity.isInvading(level, player)) return;
        for (Site s : sites.values()) if (s.cursor < 0 && s.invasionGeneration != s.generation) {
            // Each bound cell must be in a loaded chunk and hold a chest block entity contained in
            // what was opened.
            boolean matched = false; for (int i : s.invasionChests) if (level.m_46805_(s.pos(i)) && level.m_7702_(s.pos(i)) instanceof ChestBlockEntity half && contains(opened, half)) { matched = true; break; }
            // A null invader returns without recording the generation, so a later opening can
            // retry. A spawned invader is tagged with slot -1, which residentDefeated ignores but
            // which the next reset still discards.
            if (!matched) continue; var invader = Invasions.invade(level, player, true); if (invader == null) return; s.invasionGeneration = s.generation; mark(invader, s, -1);
            // Stamps the opener's invasion clock with a game time and a "site:<dimension>@<id>"
            // place, then returns so no second site fires.
            var clocks = InvasionData.of(level.m_7654_()); var clock = clocks.clock(player.m_20148_()); clock.lastAt = level.m_7654_().m_129783_().m_46467_(); clock.lastPlace = "site:" + level.m_46472_().m_135782_() + "@" + s.id; clocks.changed(); m_77762_(); return;
        }
    }
    public void remove(ServerLevel level, String id) {
        Site s = sites.get(id); if (s == null) throw new IllegalArgumentException("Unknown location.");
        if (s.cursor >= 0) throw new IllegalArgumentException("A reset is in progress; let it finish before removing the location.");
        sites.remove(id);
        // Every server level is scanned, because owns matches on the tagged dimension and not on
        // where the entity is now.
        for (var world : level.m_7654_().m_129785_()) for (var e : world.m_8583_()) if (owns(level, s, e)) { e.getPersistentData().m_128473_(OWNER); e.getPersistentData().m_128473_(GENERATION); e.getPersistentData().m_128473_(SLOT); e.getPersistentData().m_128473_(DIMENSION); }
        m_77762_();
    }
    private static void mark(Entity e, Site s, int slot) {
        e.getPersistentData().m_128359_(OWNER, s.id); e.getPersistentData().m_128356_(GENERATION, s.generation); e.getPersistentData().m_128405_(SLOT, slot); e.getPersistentData().m_128359_(DIMENSION, e.m_9236_().m_46472_().m_135782_().toString());
    }
    /**
     * Requires both the site id and a tag naming this level, so a same-named site in another
     * dimension does not match.
     */
    private static boolean owns(ServerLevel level, Site s, Entity e) { return s.id.equals(e.getPersistentData().m_128461_(OWNER)) && level.m_46472_().m_135782_().toString().equals(e.getPersistentData().m_128461_(DIMENSION)); }
    /**
     * True when the entity carries an owner tag and its site, looked up in the tagged dimension's
     * own SiteData, has since moved to another generation; an unparsable dimension or a missing
     * server or level gives false.
     */
    public boolean stale(Entity e) {
        String owner = e.getPersistentData().m_128461_(OWNER); if (owner.isEmpty()) return false;
        ResourceLocation dimension = ResourceLocation.m_135820_(e.getPersistentData().m_128461_(DIMENSION));
        if (dimension == null || e.m_20194_() == null) return false;
        ServerLevel origin = e.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension)); if (origin == null) return false;
        // If the site no longer exists, only OWNER is removed, so later calls return at once.
        Site s = of(origin).sites.get(owner); if (s == null) { e.getPersistentData().m_128473_(OWNER); return false; } return e.getPersistentData().m_128454_(GENERATION) != s.generation;
    }
    public void residentDefeated(ServerLevel level, InvaderEntity victim, ServerPlayer player) {
        CompoundTag tag = victim.getPersistentData(); Site s = sites.get(tag.m_128461_(OWNER));
        // Ignored during a reset, for a tag from another dimension, or for a resident of an older
        // generation.
        if (s == null || s.cursor >= 0 || !owns(level, s, victim) || tag.m_128454_(GENERATION) != s.generation) return;
        // Out-of-range slots, including an invader's -1, and slots already counted are ignored, so
        // each slot counts once.
        int slot = tag.m_128451_(SLOT); if (slot < 0 || slot >= s.residents.size() || s.defeated.get(slot)) return;
        s.defeated.set(slot);
        // A null player still counts the defeat but credits no one; creative and spectator players
        // are not credited.
        if (player != null && !player.m_7500_() && !player.m_5833_()) s.clearContributors.add(player.m_20148_());
        m_77762_();
        // Fires once per generation, on the defeat that sets the last bit; with 3 residents that
        // is the third distinct slot. Contributors who are offline now collect the award through
        // rewardClears later.
        if (s.defeated.cardinality() == s.residents.size()) {
            pendingClearAwards.addAll(s.clearContributors);
            for (var id : s.clearContributors) { ServerPlayer contributor = level.m_7654_().m_6846_().m_11259_(id); if (contributor != null) rewardClears(contributor); }
        }
    }
    public void rewardClears(ServerPlayer player) {
        // The check for creative or spectator mode runs before the removal, so such a player keeps
        // the pending entry; each queued player is awarded at most once.
        if (player.m_7500_() || player.m_5833_() || !pendingClearAwards.remove(player.m_20148_())) return;
        Milestones.award(player, "camp"); m_77762_();
    }
    /**
     * Each cell restored and each resident slot handled costs one unit of budget; a site left
     * short keeps its cursor and resumes on a later call.
     */
    public void tick(ServerLevel level) {
        int budget = BLOCK_BUDGET;
        for (Site s : sites.values()) {
            // Reads as (idle and either off a 20-tick boundary or not yet due) or unloaded, so any
            // site, even one in the middle of a reset, waits while a chunk is unloaded.
            if (budget <= 0) break; if (s.cursor < 0 && (level.m_46467_() % 20 != 0 || level.m_46467_() < s.due) || !s.loaded(level)) continue;
            // Any player whose box meets the area grown by 16 blocks pauses the site, both before
            // it starts and between steps.
            if (level.m_6907_().stream().anyMatch(box -> s.bounds().m_82400_(16).m_82381_(box.m_20191_()))) continue;
            // Bumping generation first makes every previously tagged entity stale and its defeats
            // uncountable; then every entity tagged for the site in any level is discarded.
            if (s.cursor < 0) { s.generation++; s.cursor = 0; s.defeated.clear(); s.clearContributors.clear(); m_77762_(); List<Entity> old = new ArrayList<>(); for (var world : level.m_7654_().m_129785_()) for (var e : world.m_8583_()) if (owns(level, s, e)) old.add(e); old.forEach(Entity::m_146870_); }
            int count = s.full ? s.volume() : s.chests.size();
            // budget-- > 0 tests before decrementing; a full site of 1000 cells with 3 residents
            // uses 1003 of 1024, leaving 21 for later sites.
            while (s.cursor < count && budget-- > 0) { int index = s.full ? s.cursor : s.chests.get(s.cursor); restoreBlock(level, s, index); s.cursor++; m_77762_(); }
            if (s.cursor < count) continue;
            // The cursor continues past count into resident slots, so slot = cursor - count.
            while (s.cursor < count + s.residents.size() && budget-- > 0) {
                // Deterministic UUID per generation and slot, so a resumed reset does not spawn a resident twice.
                int slot = s.cursor - count; UUID uuid = UUID.nameUUIDFromBytes((level.m_46472_().m_135782_() + "/" + s.id + "/" + s.generation + "/" + slot).getBytes(StandardCharsets.UTF_8));
                // A slot whose deterministic UUID already has an entity in this level is left
                // alone.
                if (level.m_8791_(uuid) == null) {
                    // The stored template is copied, so setting the UUID does not alter it.
                    CompoundTag tag = s.residents.get(slot).m_6426_(); tag.m_128362_("UUID", uuid);
                    Entity entity = EntityType.m_20645_(tag, level, e -> e);
                    // A slot that cannot be restored is logged and skipped, so the reset still
                    // finishes and later sites keep running.
                    boolean restored = entity instanceof InvaderEntity invader && invader.isCampMember();
                    // Each spawned resident carries its slot so that residentDefeated can count
                    // it. The cursor moves on once the slot has been handled.
                    if (restored) { mark(entity, s, slot); restored = level.m_7967_(entity); }
                    if (!restored) BksInvaders.LOGGER.error("Cannot restore bandit slot {} in reset location {}", slot, s.id);
                }
                // The cursor advances whether or not the spawn succeeded.
                s.cursor++; m_77762_();
            }
            // After the last slot, the next reset is scheduled one interval ahead, the site
            // returns to idle and camp chests are rebound to the new time.
            if (s.cursor >= count + s.residents.size()) { s.due = level.m_46467_() + s.interval; s.cursor = -1; for (int i : s.chests) if (level.m_7702_(s.pos(i)) instanceof CampChestEntity chest) chest.bind(s.id, s.due); m_77762_(); }
        }
    }
    private void restoreBlock(ServerLevel level, Site s, int index) {
        // The existing block entity is removed before placing, so none of its contents survive the
        // rewrite.
        BlockPos pos = s.pos(index); BlockState target = s.palette.get(s.blocks[index]); level.m_46747_(pos); level.m_7731_(pos, target, 50);
        CompoundTag tag = s.blockEntities.get(index); if (tag != null) {
            // Built from a copy, so the live block entity cannot change the stored baseline tag.
            BlockEntity be = BlockEntity.m_155241_(pos, target, tag.m_6426_());
            // A camp chest is reconfigured with its own refill table, the site id and a due time
            // one interval from now.
            if (be != null) { level.m_151523_(be); if (be instanceof CampChestEntity chest) chest.configure(chest.refillTable(), s.id, level.m_46467_() + s.interval); be.m_6596_(); }
        }
        level.m_7260_(pos, target, target, 2);
    }
    /**
     * min is packed into one long, blocks is stored as the raw index array, and cursor is kept, so
     * an interrupted reset resumes after loading.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Site s : sites.values()) {
            CompoundTag t = new CompoundTag(); t.m_128359_("id", s.id); t.m_128356_("min", s.min.m_121878_()); t.m_128385_("size", new int[]{s.sx, s.sy, s.sz});
            t.m_128379_("full", s.full); t.m_128356_("interval", s.interval); t.m_128356_("due", s.due); t.m_128356_("generation", s.generation); t.m_128405_("cursor", s.cursor);
            t.m_128408_("invasion_chests", s.invasionChests); t.m_128356_("invasion_generation", s.invasionGeneration); t.m_128388_("defeated", s.defeated.toLongArray());
            ListTag contributors = new ListTag(); s.clearContributors.forEach(id -> contributors.add(StringTag.m_129297_(id.toString())));
            t.m_128365_("clear_contributors", contributors);
            // Palette order is kept because blocks indexes into it.
            ListTag pal = new ListTag(); s.palette.forEach(state -> pal.add(NbtUtils.m_129202_(state))); t.m_128365_("palette", pal); t.m_128385_("blocks", s.blocks);
            ListTag bes = new ListTag(); s.blockEntities.forEach((i, be) -> { CompoundTag b = new CompoundTag(); b.m_128405_("index", i); b.m_128365_("tag", be.m_6426_()); bes.add(b); }); t.m_128365_("block_entities", bes);
            ListTag mobs = new ListTag(); s.residents.forEach(e -> mobs.add(e.m_6426_())); t.m_128365_("residents", mobs); t.m_128408_("chests", s.chests); list.add(t);
        }
        tag.m_128365_("sites", list);
        ListTag pending = new ListTag(); pendingClearAwards.forEach(id -> pending.add(StringTag.m_129297_(id.toString()))); tag.m_128365_("pending_clear_awards", pending);
        return tag;
    }
    /**
     * Any entry with a malformed size, volume or block array is skipped rather than failing the
     * whole load.
     */
    public static SiteData load(CompoundTag tag) {
        SiteData data = new SiteData(); ListTag list = tag.m_128437_("sites", 10);
        for (Tag entry : list) {
            CompoundTag t = (CompoundTag) entry; Site s = new Site(); s.id = t.m_128461_("id"); s.min = BlockPos.m_122022_(t.m_128454_("min"));
            int[] size = t.m_128465_("size"); if (size.length != 3) continue; s.sx = size[0]; s.sy = size[1]; s.sz = size[2]; s.full = t.m_128471_("full");
            if (s.sx < 1 || s.sy < 1 || s.sz < 1 || s.sx > 128 || s.sy > 128 || s.sz > 128 || (long) s.sx * s.sy * s.sz > MAX_VOLUME) continue;
            // interval is held at 20 ticks or more; a missing generation reads as 0.
            s.interval = Math.max(20, t.m_128454_("interval")); s.due = t.m_128454_("due"); s.generation = t.m_128454_("generation"); s.cursor = t.m_128451_("cursor");
            for (Tag p : t.m_128437_("palette", 10)) s.palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) p));
            // A block array whose length differs from the volume, or that points outside the
            // palette, drops the site.
            s.blocks = t.m_128465_("blocks"); if (s.blocks.length != s.volume() || Arrays.stream(s.blocks).anyMatch(index -> index < 0 || index >= s.palette.size())) continue;
            // Block-entity indices outside the volume are dropped, and so are chest indices on the
            // next line.
            for (Tag b : t.m_128437_("block_entities", 10)) { CompoundTag be = (CompoundTag) b; int i = be.m_128451_("index"); if (i >= 0 && i < s.volume()) s.blockEntities.put(i, be.m_128469_("tag").m_6426_()); }
            for (Tag e : t.m_128437_("residents", 10)) s.residents.add(((CompoundTag) e).m_6426_()); for (int i : t.m_128465_("chests")) if (i >= 0 && i < s.volume()) s.chests.add(i);
            // Invasion chests must also be listed as chests; a missing invasion generation reads
            // as -1.
            for (int i : t.m_128465_("invasion_chests")) if (s.chests.contains(i)) s.invasionChests.add(i); s.invasionGeneration = t.m_128441_("invasion_generation") ? t.m_128454_("invasion_generation") : -1;
            // Bits at or beyond the resident count are cleared, so cardinality never exceeds
            // residents.size().
            s.defeated.or(BitSet.valueOf(t.m_128467_("defeated"))); s.defeated.clear(s.residents.size(), Math.max(s.residents.size(), s.defeated.length()));
            for (Tag id : t.m_128437_("clear_contributors", 8)) try { s.clearContributors.add(UUID.fromString(id.m_7916_())); } catch (IllegalArgumentException ignored) {}
            data.sites.put(s.id, s);
        }
        // Malformed UUID strings are skipped here as they are for contributors.
        for (Tag id : tag.m_128437_("pending_clear_awards", 8)) try { data.pendingClearAwards.add(UUID.fromString(id.m_7916_())); } catch (IllegalArgumentException ignored) {}
        return data;
    }
}
