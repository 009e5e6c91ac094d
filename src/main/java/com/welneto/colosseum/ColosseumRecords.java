/*
 * Keeps one PlayerRecord per player UUID in the server's saved data. of() fetches it or builds it
 * with load(), which reads a "players" compound keyed by UUID strings; the save override writes
 * that same shape back. Callers edit the records in place and then call changed().
 */
package com.welneto.colosseum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player Colosseum records, saved with the overworld. */
public final class ColosseumRecords extends SavedData {
	private static final String NAME = "bks_invaders_colosseum";

	private final Map<UUID, PlayerRecord> records = new HashMap<>();

	public static ColosseumRecords of(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(ColosseumRecords::load,
				ColosseumRecords::new, NAME);
	}

	public PlayerRecord record(UUID player) {
		// An unseen player gets a fresh empty record, so this never returns null, but that
		// insertion alone does not call changed().
		return records.computeIfAbsent(player, id -> new PlayerRecord());
	}

	public void changed() {
		m_77762_();
	}

	private static ColosseumRecords load(CompoundTag tag) {
		ColosseumRecords r = new ColosseumRecords();
		CompoundTag players = tag.m_128469_("players");
		for (String k : players.m_128431_()) {
			try {
				// A key that is not a UUID loses only that entry; the rest still load.
				r.records.put(UUID.fromString(k), PlayerRecord.load(players.m_128469_(k)));
			} catch (IllegalArgumentException malformed) {
				// Skip keys that are not UUIDs.
			}
		}
		return r;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag players = new CompoundTag();
		records.forEach((k, v) -> players.m_128365_(k.toString(), v.save()));
		tag.m_128365_("players", players);
		return tag;
	}
}
