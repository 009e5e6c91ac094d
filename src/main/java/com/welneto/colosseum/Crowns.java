package com.welneto.colosseum;

import com.welneto.compat.ExperienceCurrency;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Crown stakes for match results, paid out as experience. */
public final class Crowns {
	public static final int START = 200;

	public static final int MAX = 1_000_000;

	/** Crowns for a win at multiplier 1 (rank 4). */
	public static final int BASE_WIN = 20;

	/** From 0.5 at rank 1 up to 2.0 at rank 10. */
	public static double rankMultiplier(int rank) {
		return 0.5 + (Math.max(1, Math.min(10, rank)) - 1) / 6D;
	}

	public static int win(int rank) {
		return (int) Math.round(BASE_WIN * rankMultiplier(rank));
	}

	public static int loss(int rank) {
		return 3 + Math.max(1, Math.min(10, rank));
	}

	/** Queues one player's match result and pays it out at once if they are online. */
	public static int result(MinecraftServer server, UUID id, boolean won, int rank) {
		ColosseumRecords records = ColosseumRecords.of(server);
		PlayerRecord record = records.record(id);
		int change = won ? win(rank) : -loss(rank);
		record.pendingExperience.add(change);
		records.changed();
		ServerPlayer player = server.m_6846_().m_11259_(id);
		if (player != null)
			flush(player);
		return change;
	}

	/** Moves any stored crowns into experience first, then pays queued results in order. */
	public static void flush(ServerPlayer player) {
		if (!ExperienceCurrency.available())
			return;
		ColosseumRecords records = ColosseumRecords.of(player.f_8924_);
		PlayerRecord record = records.record(player.m_20148_());
		if (!record.experienceMigrated) {
			long credited = ExperienceCurrency.credit(player, record.crowns);
			record.crowns -= (int) credited;
			if (record.crowns == 0)
				record.experienceMigrated = true;
			records.changed();
			if (!record.experienceMigrated)
				return;
		}
		while (!record.pendingExperience.isEmpty() && ExperienceCurrency.available()) {
			int delta = record.pendingExperience.get(0);
			long actual;
			if (delta > 0) {
				actual = ExperienceCurrency.credit(player, delta);
				if (actual == 0)
					return;
				if (actual < delta) {
					record.pendingExperience.set(0, delta - (int) actual);
					records.changed();
					return;
				}
			} else {
				// Charge no more than the current balance.
				long amount = Math.min(-(long) delta, ExperienceCurrency.balance(player));
				if (!ExperienceCurrency.charge(player, amount))
					return;
				actual = -amount;
			}
			record.pendingExperience.remove(0);
			records.changed();
			player.m_213846_(Component.m_237113_((actual >= 0 ? "+" : "") + actual + " XP  |  Balance: "
					+ ExperienceCurrency.balance(player)).m_130940_(actual >= 0 ? ChatFormatting.GOLD : ChatFormatting.RED));
		}
	}

	private Crowns() {}
}
