/*
 * Runs a two-round chase test once start finds the chasetest property. start clears a flat strip
 * west of a fixed point, places an invulnerable fake target and spawns one invader per starting
 * distance. tick keeps the target at full health and targeted, logs each invader's distance once a
 * second, and respawns for the next round after 500 ticks. Round 0 runs with TELEPORT on and round
 * 1 with it off; TELEPORT is then set back on and the server stops. The level, target, round and
 * chaser list are static state shared by all three methods.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.registry.InvaderEntities;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Sets invaders chasing an invulnerable fake player from several distances
 * and logs how they close in, first with teleporting allowed and then
 * without. Run with -Dbksinvaders.chasetest=true. */
public final class ChaseTest {

    private ChaseTest() {}

    /** Starting distances west of the target, one invader each. */
    private static final int[] FROM = {40, 70, 100};
    private static final BlockPos AT = new BlockPos(1600, 150, 400);

    /**
     * -1 means idle; spawn resets it to 0 at the start of each round.
     */
    private static int ticks = -1;
    private static int round;
    @Nullable
    private static ServerLevel level;
    @Nullable
    private static ServerPlayer target;
    /**
     * Holds the current round's invaders, which are discarded when the next round spawns or the
     * test ends.
     */
    private static final List<InvaderEntity> chasers = new ArrayList<>();

    private static void log(String msg, Object... args) {
        BksInvaders.LOGGER.info("[invaders chasetest] " + msg, args);
    }

    public static void start(ServerLevel level) {
        if (!Boolean.getBoolean("bksinvaders.chasetest")) return;
        ChaseTest.level = level;

        for (int dx = -8; dx <= 1; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Chunks -8..1 from the target's chunk cover the strip that reaches 120 blocks
                // west and 10 east.
                level.m_8602_((AT.m_123341_() >> 4) + dx, (AT.m_123343_() >> 4) + dz, true);
            }
        }
        for (BlockPos p : BlockPos.m_121940_(AT.m_7918_(-120, -1, -20), AT.m_7918_(10, -1, 20))) {
            level.m_46597_(p, Blocks.f_50069_.m_49966_());
        }
        for (BlockPos p : BlockPos.m_121940_(AT.m_7918_(-120, 0, -20), AT.m_7918_(10, 3, 20))) {
            // Four air layers above the stone strip, x -120 to +10 and z -20 to 20, so nothing
            // blocks the run.
            level.m_46597_(p, Blocks.f_50016_.m_49966_());
        }

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes("bks_chase_test".getBytes()), "Chased"));
        player.m_6034_(AT.m_123341_() + 0.5, AT.m_123342_(), AT.m_123343_() + 0.5);
        // Together with the full-health top-up in tick, this keeps the chase from ending with the
        // target's death.
        player.m_20331_(true);
        target = player;

        round = 0;
        spawn();
    }

    private static void spawn() {
        // the first round runs with teleporting allowed, the second without
        InvaderConfig.TELEPORT.set(round == 0);
        for (InvaderEntity e : chasers) e.m_146870_();
        chasers.clear();
        for (int i = 0; i < FROM.length; i++) {
            InvaderEntity inv = InvaderEntities.INVADER.get().m_20615_(level);
            // A failed creation is skipped, so a round can run with fewer than three chasers.
            if (inv == null) continue;
            // west of the target, eight blocks apart, facing east
            inv.m_7678_(AT.m_123341_() + 0.5 - FROM[i], AT.m_123342_(),
                    AT.m_123343_() + 0.5 + (i - 1) * 8.0, -90f, 0f);
            inv.dressAs(Personality.of(Archetype.DUELIST, 5),
                    new ItemStack(Items.f_42383_),
                    "From " + FROM[i], "", level.m_213780_());
            inv.finishSpawn(level);
            level.m_7967_(inv);
            inv.m_6710_(target);
            chasers.add(inv);
        }
        ticks = 0;
        log("round {}: {} invaders from {} blocks",
                round == 0 ? "teleport on" : "teleport off (running only)",
                chasers.size(), Arrays.toString(FROM));
    }

    public static void tick() {
        if (ticks < 0 || level == null || target == null) return;
        ticks++;

        target.m_21153_(target.m_21233_());
        for (InvaderEntity e : chasers) {
            // Targets are set again on every tick in case the AI switched or dropped them.
            if (e.m_5448_() != target) e.m_6710_(target);
        }

        // Every 20 ticks gives one log line per second of test time.
        if (ticks % 20 == 0) {
            StringBuilder line = new StringBuilder();
            for (InvaderEntity e : chasers) {
                line.append(String.format("%d->%.1f%s ",
                        (int) -(e.m_20185_() - target.m_20185_()) == 0 ? 0 : 0,
                        e.m_20270_(target),
                        e.m_20142_() ? "(run)" : e.m_21573_().m_26572_() ? "(path)" : ""));
            }
            log("t={}s {}", ticks / 20, line.toString().replace("0->", ""));
        }

        // Each round lasts 500 ticks, which is 25 of the logged seconds.
        if (ticks >= 500) {
            round++;
            // round becomes 1 after the first 500 ticks and spawns again; at 2 the test discards
            // the chasers, restores TELEPORT and stops the server.
            if (round < 2) {
                spawn();
                return;
            }
            for (InvaderEntity e : chasers) e.m_146870_();
            InvaderConfig.TELEPORT.set(true);
            log("done");
            ticks = -1;
            level.m_7654_().m_7570_(false);
        }
    }
}
