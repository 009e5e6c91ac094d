/*
 * Keeps the made invaders in the overworld's saved data, one map from name key to recipe. Adding
 * or removing an entry marks the data dirty so the game writes it back, and saving writes every
 * entry as a single "made" list in insertion order.
 */
package com.welneto.invader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The made invaders, saved by name key in the overworld's data storage.
 */
public final class MadeInvaders extends SavedData {
    private static final String NAME = "bks_invaders_made";
    /** Limit on made invaders in the registry. */
    public static final int MAX = 64;
    /** Limit on made invaders per maker. */
    public static final int MAX_EACH = 16;

    /** Keyed by {@link MadeInvader#key()}; insertion-ordered. */
    private final Map<String, MadeInvader> byKey = new LinkedHashMap<>();

    public static MadeInvaders of(MinecraftServer server) {
        // Fetches the data from the overworld's storage, reading it with load when a saved copy
        // exists or starting empty otherwise.
        return server.m_129783_().m_8895_().m_164861_(MadeInvaders::load, MadeInvaders::new, NAME);
    }

    public List<MadeInvader> all() {
        // Returns a new list, so callers can't add or remove entries through it.
        return new ArrayList<>(byKey.values());
    }

    @Nullable
    public MadeInvader get(String name) {
        return byKey.get(MadeInvader.key(name));
    }

    public int count() {
        return byKey.size();
    }

    public int countOf(UUID owner) {
        int n = 0;
        // The call is made on the given owner because a recipe's owner may be null; the argument
        // itself must not be.
        for (MadeInvader m : byKey.values()) if (owner.equals(m.owner)) n++;
        return n;
    }

    public void put(MadeInvader m) {
        // Names differing only in case or outer spaces share a key, so "Bob " replaces an existing
        // "bob".
        byKey.put(m.key(), m);
        m_77762_();
    }

    public boolean remove(String name) {
        boolean gone = byKey.remove(MadeInvader.key(name)) != null;
        if (gone) m_77762_();
        return gone;
    }

    private static MadeInvaders load(CompoundTag tag) {
        MadeInvaders r = new MadeInvaders();
        ListTag list = tag.m_128437_("made", 10);
        for (int i = 0; i < list.size(); i++) {
            MadeInvader m = MadeInvader.load(list.m_128728_(i));
            // Entries whose name key is empty are dropped, and a later entry with a repeated key
            // overwrites the earlier one.
            if (!m.key().isEmpty()) r.byKey.put(m.key(), m);
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (MadeInvader m : byKey.values()) list.add(m.save());
        tag.m_128365_("made", list);
        return tag;
    }
}
