package com.welneto.command;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A three-a-side match in a real arena, with a leader, along the ordinary path:
 * build the ring, find it, start a custom match and watch it to the end. The
 * leader is a FAKE PLAYER because a match is owned by a UUID and this test has
 * no human to own one.
 */
public final class ColosseumTest {

    @Nullable private static ServerPlayer leader;
    @Nullable private static com.welneto.colosseum.Arena arena;
    private static int ticks = -1;
    private static net.minecraft.core.BlockPos feet;

    private ColosseumTest() {}

    public static void start(ServerLevel level) {
        // Off unless -Dbksinvaders.colosseumtest=true; ticks then stays -1 and tick does nothing.
        if (!Boolean.getBoolean("bksinvaders.colosseumtest")) return;
        // Far from the other test floors.
        feet = new net.minecraft.core.BlockPos(-200, 120, -200);
        // -200 >> 4 = -13 (the shift rounds down), so chunks -16 to -10 are forced on both axes.
        for (int cx = -3; cx <= 3; cx++)
            for (int cz = -3; cz <= 3; cz++)
                level.m_8602_((feet.m_123341_() >> 4) + cx, (feet.m_123343_() >> 4) + cz, true);
        com.welneto.colosseum.ArenaBuilder.build(level, feet);
        arena = com.welneto.colosseum.Arena.find(level, feet.m_7918_(-1, 0, -16));
        // With no arena, ticks stays -1, so tick never runs and the server is not stopped.
        if (arena == null) { log("no arena"); return; }
        // A fake player with a fixed UUID leads the match; Matches finds it through testPlayer.
        var profile = new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes("bks_colosseum_test".getBytes()), "Tester");
        ServerPlayer p = net.minecraftforge.common.util.FakePlayerFactory.get(level, profile);
        p.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        leader = p;
        // Answers only for the fake player's own UUID; any other id gets null.
        com.welneto.colosseum.Matches.testPlayer = id -> id.equals(p.m_20148_()) ? p : null;
        ticks = 0;
        // Options go through encode and decode, the same path a stored setting takes.
        int opts = com.welneto.colosseum.ColosseumOptions.encode(2, 7, 6, 1, 0, 0, 1);
        com.welneto.colosseum.Matches.startCustom(p, arena, com.welneto.colosseum.ColosseumOptions.decode(opts));
        log("started a 3v3, in a match: {}", com.welneto.colosseum.Matches.inMatch(p.m_20148_()));
    }

    public static void tick() {
        if (ticks < 0 || leader == null || arena == null) return;
        ticks++;
        ServerPlayer p = leader;
        ServerLevel level = p.m_284548_();
        // Every five seconds, and once at 3.5 s, log each invader's health and target.
        if (ticks % 100 == 0 || ticks == 70) {
            var all = level.m_45976_(com.welneto.entity.InvaderEntity.class,
                    new net.minecraft.world.phys.AABB(feet).m_82400_(40));
            StringBuilder targets = new StringBuilder();
            for (var i : all)
                targets.append(String.format(java.util.Locale.ROOT, " | %s hp %.0f -> %s%s",
                        i.m_7755_().getString(), i.m_21223_(),
                        i.m_5448_() == null ? "none" : i.m_5448_().m_7755_().getString(),
                        i.m_5448_() != null && i.m_7307_(i.m_5448_()) ? " (ALLIED!)" : ""));
            log("t={}s in match {}{}", ticks / 20, com.welneto.colosseum.Matches.inMatch(p.m_20148_()), targets);
        }
        // 900 ticks is 45 s; this happens only if the match is still running then.
        if (ticks == 900 && com.welneto.colosseum.Matches.inMatch(p.m_20148_())) {
            // At 45 s the leader is moved out of the ring.
            net.minecraft.world.phys.Vec3 out =
                    net.minecraft.world.phys.Vec3.m_82539_(feet.m_7918_(0, 0, 30));
            p.m_6034_(out.f_82479_, out.f_82480_, out.f_82481_);
            log("the leader steps out of the ring");
        }
        // For the first 70 ticks, not being in a match does not end the test.
        if (!com.welneto.colosseum.Matches.inMatch(p.m_20148_()) && ticks > 70) {
            log("the match is over at {}s; invaders left: {}", ticks / 20,
                    level.m_45976_(com.welneto.entity.InvaderEntity.class,
                            new net.minecraft.world.phys.AABB(feet).m_82400_(40)).size());
            ticks = -1;
            level.m_7654_().m_7570_(false);
        }
        // 1800 ticks is 90 s; the server is stopped either way.
        if (ticks > 1800) { log("still running after 90 s"); ticks = -1; level.m_7654_().m_7570_(false); }
    }

    private static void log(String line, Object... args) {
        com.welneto.BksInvaders.LOGGER.info("[invaders colosseumtest] " + line, args);
    }
}
