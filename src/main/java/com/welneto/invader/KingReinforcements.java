/*
 * Keeps one reinforcement wave per Bandit King, as a record of wave id and expiry tick keyed by
 * the king's UUID, in saved data held by the overworld. summon searches rings around the king for
 * six free spots, dresses and tags each bandit with owner, wave and expiry, and adds them all. It
 * then records the wave, starts the horn cooldown and discards the king's older bandits. stale
 * lets callers detect bandits whose wave record is gone, replaced or expired; prune drops expired
 * records, and end drops a king's record and discards all of his bandits.
 */
package com.welneto.invader;

import com.welneto.entity.InvaderEntity;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/** The Bandit King's reinforcement waves: exactly six temporary bandits per
 *  call, each wave lasting LIFETIME ticks and tracked per king in saved data.
 *  A new wave discards the king's previous one. */
public final class KingReinforcements extends SavedData {
    public static final int COOLDOWN = 3000;
    public static final int LIFETIME = 3600;
    public static final int COUNT = 6;
    public static final String OWNER = "bks_king_summoner";
    public static final String WAVE = "bks_king_wave";
    public static final String EXPIRES = "bks_king_expires";
    private record Wave(UUID id, long expires) {}
    private final Map<UUID, Wave> waves = new HashMap<>();

    public static KingReinforcements of(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(KingReinforcements::load,
                KingReinforcements::new, "bks_invaders_king_waves");
    }
    /**
     * All dimensions read the overworld game time, so expiry and cooldown ticks compare on one
     * clock.
     */
    public static long now(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }
    /**
     * A king with no horn tag reads 0 and is ready at once.
     */
    public static boolean ready(InvaderEntity king) {
        return king.m_9236_() instanceof ServerLevel level
                && now(level) >= king.getPersistentData().m_128454_("bks_king_horn_ready");
    }
    public static boolean temporary(Entity entity) {
        return entity.getPersistentData().m_128403_(OWNER);
    }
    public static boolean stale(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !temporary(entity)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        Wave wave = of(level).waves.get(data.m_128342_(OWNER));
        // Stale when the owner has no record, the bandit lacks a wave id, the ids differ because a
        // newer wave replaced it, or either the record's or the bandit's own expiry has passed.
        return wave == null || !data.m_128403_(WAVE) || !wave.id.equals(data.m_128342_(WAVE))
                || now(level) >= wave.expires || now(level) >= data.m_128454_(EXPIRES);
    }
    public static void end(InvaderEntity king) {
        if (!(king.m_9236_() instanceof ServerLevel level)) return;
        KingReinforcements data = of(level);
        if (data.waves.remove(king.m_20148_()) != null) {
            data.m_77762_();
        }
        // With keep null, every bandit owned by this king is discarded in every dimension.
        discardOld(level, king.m_20148_(), null);
    }
    private static void discardOld(ServerLevel level, UUID owner, @Nullable UUID keep) {
        for (ServerLevel dimension : level.m_7654_().m_129785_()) {
            // Matches are collected first, so no entity is discarded while the level's entity list
            // is being iterated.
            List<Entity> old = new ArrayList<>();
            for (Entity entity : dimension.m_8583_()) {
                CompoundTag data = entity.getPersistentData();
                if (temporary(entity) && owner.equals(data.m_128342_(OWNER))
                        && (keep == null || !keep.equals(data.m_128342_(WAVE)))) {
                    old.add(entity);
                }
            }
            old.forEach(Entity::m_146870_);
        }
    }
    public static void prune(ServerLevel level) {
        // Any other dimension returns at once, so the shared records are pruned only through the
        // overworld.
        if (level != level.m_7654_().m_129783_()) return;
        KingReinforcements data = of(level);
        if (data.waves.values().removeIf(wave -> now(level) >= wave.expires)) {
            data.m_77762_();
        }
    }
    public static boolean summon(InvaderEntity king, LivingEntity enemy) {
        if (!king.isBanditKing() || !king.m_6084_() || !ready(king)
                || !(king.m_9236_() instanceof ServerLevel level)
                || enemy == null || !enemy.m_6084_() || king.m_7307_(enemy)) return false;
        List<InvaderEntity> pending = new ArrayList<>();
        // Rings of radius 3, 5, 7 and 9 with 16 columns each, 22.5° apart and starting at the
        // king's yaw, give at most 64 columns; with yaw 0, step 0 at radius 3 is floor(kingX + 3),
        // kingZ.
        for (int radius = 3; radius <= 9 && pending.size() < COUNT; radius += 2) {
            for (int step = 0; step < 16 && pending.size() < COUNT; step++) {
                double angle = step * Math.PI / 8.0 + Math.toRadians(king.m_146908_());
                int x = (int) Math.floor(king.m_20185_() + Math.cos(angle) * radius);
                int z = (int) Math.floor(king.m_20189_() + Math.sin(angle) * radius);
                // Heights are tried nearest first, at offsets 0, +1, −1, +2 and −2; the first that
                // fits fills the column.
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    BlockPos pos = new BlockPos(x, king.m_20183_().m_123342_() + dy, z);
                    // Each spot needs a loaded position inside the world border, a sturdy top face
                    // below, and no fluid at feet or head.
                    if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                            || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                            || !level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()) continue;
                    InvaderEntity mob = InvaderEntities.INVADER.get().m_20615_(level);
                    if (mob == null) return false;
                    mob.m_7678_(x + 0.5, pos.m_123342_(), z + 0.5, king.m_146908_(), 0);
                    if (level.m_45786_(mob) && pending.stream().noneMatch(entity ->
                            entity.m_20191_().m_82400_(0.3).m_82381_(mob.m_20191_()))) {
                        pending.add(mob);
                        break;
                    }
                }
            }
        }
        // With fewer than six spots, nothing is spawned and the cooldown is not started.
        if (pending.size() != COUNT) return false;
        UUID wave = UUID.randomUUID();
        long expires = now(level) + LIFETIME;
        List<InvaderEntity> added = new ArrayList<>();
        for (InvaderEntity mob : pending) {
            KingGang.dress(mob, KingGang.PREFIX + "bandit");
            CompoundTag data = mob.getPersistentData();
            // dress marks every grand-fort role as a resident, so the tag is taken off again for
            // these temporary bandits.
            data.m_128473_("bks_grand_fort_resident");
            data.m_128362_(OWNER, king.m_20148_());
            data.m_128362_(WAVE, wave);
            data.m_128356_(EXPIRES, expires);
            mob.finishSpawn(level);
            // Without the owner tag, temporary and stale treat the bandit as ordinary while it
            // joins the level; the tag is restored once it is added.
            data.m_128473_(OWNER);
            if (!level.m_7967_(mob)) {
                // Bandits already added from this wave are discarded; no record is written and the
                // cooldown is left unchanged.
                added.forEach(Entity::m_146870_);
                return false;
            }
            data.m_128362_(OWNER, king.m_20148_());
            added.add(mob);
        }
        KingReinforcements data = of(level);
        data.waves.put(king.m_20148_(), new Wave(wave, expires));
        data.m_77762_();
        // The cooldown of 3000 is shorter than the lifetime of 3600: with a summon at tick 1000
        // the wave expires at 4600 but the horn is ready at 4000, and a summon then discards the
        // earlier wave.
        king.getPersistentData().m_128356_("bks_king_horn_ready", now(level) + COOLDOWN);
        discardOld(level, king.m_20148_(), wave);
        added.forEach(mob -> mob.banditLife().alert(enemy, enemy.m_20182_(), true));
        // The king gets an effect lasting 100 ticks at amplifier 4.
        king.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 4));
        return true;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        waves.forEach((owner, wave) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("owner", owner);
            row.m_128362_("wave", wave.id);
            row.m_128356_("expires", wave.expires);
            rows.add(row);
        });
        tag.m_128365_("waves", rows);
        return tag;
    }
    public static KingReinforcements load(CompoundTag tag) {
        KingReinforcements data = new KingReinforcements();
        // Type 10 is the NBT compound tag, so only compound rows are read.
        for (Tag value : tag.m_128437_("waves", 10)) {
            CompoundTag row = (CompoundTag) value;
            // Rows without an owner or wave id are skipped; a missing expiry reads 0, so that
            // record counts as expired.
            if (row.m_128403_("owner") && row.m_128403_("wave")) {
                data.waves.put(row.m_128342_("owner"), new Wave(row.m_128342_("wave"),
                        row.m_128454_("expires")));
            }
        }
        return data;
    }
}
