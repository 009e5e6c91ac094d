/*
 * Sweeps attack clips on a live server: start builds a stone floor at a fixed spot and arms the
 * test only when the clipsweep property names at least one mod. tick then runs each server tick,
 * keeps two invaders standing on that floor and, on every tenth tick, plays the next clip from a
 * list that gather fills from the Census catalogue. The size of ClipGuard when the list is
 * gathered is kept, so that later counts show only what this sweep caught. After the last clip,
 * tick logs the result, sets ticks back to -1 and stops the server.
 */
package com.welneto.command;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;
import com.welneto.invader.Personality;
import com.welneto.registry.InvaderEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Plays every attack clip of the chosen mods, one at a time, on an invader
 * standing across from another, and logs how many of them ClipGuard caught.
 * The server stops once the last clip has played.
 *
 * <p>{@code -Dbksinvaders.clipsweep=draconicevolution} sweeps only that mod's
 * clips; several mod ids can be given, separated by commas.</p>
 */
public final class ClipSweepTest {

    /**
     * Ticks between clips, because tick acts only when the counter is a multiple of this; 120
     * clips therefore need at least 1200 ticks once the list is ready.
     */
    private static final int EVERY = 10;
    /**
     * -1 means idle, and tick returns at once until start sets it to 0; it goes back to -1 when
     * the sweep ends.
     */
    private static int ticks = -1;
    /**
     * Position of the next clip in clips, advanced before the clip plays, so it also counts the
     * clips already taken.
     */
    private static int index;
    @Nullable private static ServerLevel level;
    @Nullable private static InvaderEntity caster;
    @Nullable private static InvaderEntity target;

    private ClipSweepTest() {}

    /**
     * Filled once by gather; while it is empty the catalogue has not been read yet.
     */
    private static final java.util.List<String> clips = new java.util.ArrayList<>();
    /**
     * ClipGuard entry count when the list was gathered; later counts minus this give the clips
     * caught during this sweep.
     */
    private static int before;

    public static void start(ServerLevel world) {
        // Not a flag but a list of mod ids: `-Dbksinvaders.clipsweep=draconicevolution`
        // sweeps that mod's clips.
        String mods = System.getProperty("bksinvaders.clipsweep", "");
        // With no mod ids, level is never set and ticks stays -1, so tick does nothing.
        if (mods.isEmpty()) return;
        level = world;
        at = new BlockPos(600, 150, 600);
        // Keep the chunks around the floor loaded.
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++)
                world.m_8602_((at.m_123341_() >> 4) + cx, (at.m_123343_() >> 4) + cz, true);
        // A 17x17 stone floor under the two bodies.
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++)
                world.m_46597_(at.m_7918_(dx, -1, dz),
                        Blocks.f_50069_.m_49966_());
        // Arms tick; the clip list is still empty at this point and is gathered later.
        ticks = 0;
    }

    /**
     * Centre of the floor; bodies stand at its y, offset 0.5 in x and z so they stand mid-block.
     */
    private static BlockPos at = BlockPos.f_121853_;

    /** Gathered once the catalogue is ready, not at first call. */
    private static boolean gather() {
        // Later calls return at once once the list is filled; while Census is still running
        // nothing is read, and tick retries at the next multiple of EVERY.
        if (!clips.isEmpty()) return true;
        if (com.welneto.pvp.Census.running()) return false;
        // The property is split on commas, so "a,b" wants the ids a and b; a repeated id makes
        // Set.of throw, and tick's catch logs that.
        java.util.Set<String> want = java.util.Set.of(
                System.getProperty("bksinvaders.clipsweep", "").split(","));
        for (com.welneto.pvp.Census.Entry e : com.welneto.pvp.Census.catalogue().attacks())
            if (want.contains(e.mod())) clips.add(e.id());
        before = com.welneto.pvp.ClipGuard.all().size();
        log("{} clips of {} to play ({} known bad before)", clips.size(), want, before);
        // If no clip matches, the list stays empty, this runs again every EVERY ticks, and the
        // done branch is never reached.
        return !clips.isEmpty();
    }

    /**
     * Creates an invader at x, z on the floor's height with the given yaw, gives every body the
     * same level-5 duelist kit, and adds it to the level.
     */
    private static InvaderEntity body(double x, double z, float yaw, String name) {
        InvaderEntity e = InvaderEntities.INVADER.get().m_20615_(level);
        e.m_7678_(x, at.m_123342_(), z, yaw, 0);
        e.dressAs(Personality.of(Archetype.DUELIST, 5), new ItemStack(Items.f_42383_),
                Arms.Hold.TWO_HAND, Arms.Armour.MEDIUM, name, "", level.m_213780_());
        e.m_21557_(true);
        e.m_20331_(true);
        level.m_7967_(e);
        return e;
    }

    public static void tick() {
        if (ticks < 0 || level == null) return;
        ticks++;
        try {
            // Checked on every tick, not just clip ticks, so a clip that kills either body gets a
            // fresh pair before the next one; the target stands 3 blocks along z, turned 180 to
            // face the caster.
            if (caster == null || !caster.m_6084_() || target == null || !target.m_6084_()) {
                if (caster != null) caster.m_146870_();
                if (target != null) target.m_146870_();
                caster = body(at.m_123341_() + 0.5, at.m_123343_() + 0.5, 0, "Sweeper");
                target = body(at.m_123341_() + 0.5, at.m_123343_() + 3.5, 180, "Target");
            }
            if (ticks % EVERY != 0) return;
            if (!gather()) return;
            if (index >= clips.size()) {
                var bad = com.welneto.pvp.ClipGuard.all();
                log("done: {} clips played, the server lived; {} threw and are kept from invaders now: {}",
                        clips.size(), bad.size() - before, bad);
                ticks = -1;
                level.m_7654_().m_7570_(false);
                return;
            }
            // Index moves on even when the clip is skipped below, so unknown ids and ids that are
            // not attacks still count as played.
            String id = clips.get(index++);
            var patch = EpicFightCapabilities.getEntityPatch(caster, LivingEntityPatch.class);
            var acc = AnimationManager.byKey(id);
            // Plays only when the caster has a patch and the id resolves to an AttackAnimation;
            // any other id is passed over without a log line.
            if (patch != null && acc != null && acc.get() instanceof AttackAnimation) {
                // Back to the middle of the floor before every clip.
                caster.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                caster.m_6710_(target);
                patch.playAnimationSynchronized(acc, 0.0F);
            }
            // Progress line at 50, 100, 150 and so on clips taken.
            if (index % 50 == 0)
                log("{} of {} played, {} caught so far", index, clips.size(),
                        com.welneto.pvp.ClipGuard.all().size() - before);
        } catch (RuntimeException e) {
            // Errors outside a clip are logged but ticks is left as it was, so the sweep carries
            // on at the next tick.
            com.welneto.BksInvaders.LOGGER.error("[invaders clipsweep] FAILED outside a clip event", e);
        }
    }

    private static void log(String line, Object... args) {
        com.welneto.BksInvaders.LOGGER.info("[invaders clipsweep] " + line, args);
    }
}
