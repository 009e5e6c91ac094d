package com.welneto.invasion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player save data backing {@link Invasions}, stored with the overworld.
 */
public final class InvasionData extends SavedData {
    /**
     * This is the key the data is stored under, so renaming it starts every player with an empty
     * map and leaves the old data behind.
     */
    private static final String NAME = "bks_invaders_invasions";

    /** One player's invasion timeline. Only the saved fields survive a restart; the last three
     *  are never serialized and start fresh every server session. */
    public static final class Clock {
        /** When the last invasion happened, or {@code Long.MIN_VALUE} if never. */
        public long lastAt = Long.MIN_VALUE;
        /** Where the last invasion struck. */
        public String lastPlace = "";
        public int apple;
        public long appleUntil;
        public long tongueUntil;
        public long orangeReadyAt;
        public long blueReadyAt;
        public long redReadyAt;
        /** Whether this player has been seen online this server session. Not saved. */
        public boolean observedThisSession;
        /** When the login grace expires. Not saved. */
        public long loginGraceUntil;
        /** Place the login grace applies to. Not saved. */
        public String inside = "";

        /**
         * Only the saved fields are written; the three session fields are left out, so they reset
         * on every restart.
         */
        CompoundTag save() {
            var t = new CompoundTag();
            t.m_128356_("lastAt", lastAt);
            t.m_128359_("lastPlace", lastPlace);
            t.m_128405_("apple", apple);
            t.m_128356_("appleUntil", appleUntil);
            t.m_128356_("tongueUntil", tongueUntil);
            t.m_128356_("orangeReadyAt", orangeReadyAt);
            t.m_128356_("blueReadyAt", blueReadyAt);
            t.m_128356_("redReadyAt", redReadyAt);
            return t;
        }

        static Clock load(CompoundTag t) {
            var c = new Clock();
            // A missing key must load as "never", not zero, so the presence check is needed here.
            c.lastAt = t.m_128441_("lastAt") ? t.m_128454_("lastAt") : Long.MIN_VALUE;
            // Every other missing key loads as zero or the empty string, so older saves without a
            // field still load.
            c.lastPlace = t.m_128461_("lastPlace");
            c.apple = t.m_128451_("apple");
            c.appleUntil = t.m_128454_("appleUntil");
            c.tongueUntil = t.m_128454_("tongueUntil");
            c.orangeReadyAt = t.m_128454_("orangeReadyAt");
            c.blueReadyAt = t.m_128454_("blueReadyAt");
            c.redReadyAt = t.m_128454_("redReadyAt");
            return c;
        }
    }

    /** Each player's clock, by UUID. */
    private final Map<UUID, Clock> clocks = new HashMap<>();

    public static InvasionData of(MinecraftServer server) {
        // The data always lives with the overworld, whichever level the invasion happens in.
        return server.m_129783_().m_8895_().m_164861_(InvasionData::load, InvasionData::new, NAME);
    }

    public Clock clock(UUID player) {
        // A player never seen before gets a fresh clock. Creating it does not mark the data for
        // saving; callers that change a clock must call changed().
        return clocks.computeIfAbsent(player, id -> new Clock());
    }

    public void changed() {
        // Marks the data dirty; without it, edits to a clock are not written at the next save.
        m_77762_();
    }

    private static InvasionData load(CompoundTag tag) {
        var d = new InvasionData();
        var players = tag.m_128469_("players");
        for (String key : players.m_128431_()) {
            try {
                d.clocks.put(UUID.fromString(key), Clock.load(players.m_128469_(key)));
            } catch (IllegalArgumentException ignored) {
                // not a UUID: skip the one row rather than lose the whole map
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var players = new CompoundTag();
        // Keys are UUID strings so that load can parse them back. A key that fails to parse is the
        // only thing load drops.
        clocks.forEach((id, clock) -> players.m_128365_(id.toString(), clock.save()));
        tag.m_128365_("players", players);
        return tag;
    }
}
