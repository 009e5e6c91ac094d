/*
 * Tracks hits taken over a sliding window of 160 ticks, capped at 64 entries, and picks which
 * attacker to target. Every call first drops expired hits from the front, which relies on ticks
 * arriving in non-decreasing order. choose keeps the current target while it has dealt enough
 * damage. Otherwise it hands over to the heaviest eligible attacker, then refuses further switches
 * for 60 ticks.
 */
package com.welneto.pvp;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/** Per‑UUID damage received over the last eight seconds, used to decide when another attacker
*  has pressed hard enough to take over as the target. */
public final class DamagePressure {
    private static final int WINDOW = 160, CAPACITY = 64, HOLD = 60;
    private record Hit(UUID attacker, float damage, int tick) {}
    private final ArrayDeque<Hit> hits = new ArrayDeque<>();
    private int switchAfter = Integer.MIN_VALUE;

    public boolean canReconsider(int now) { expire(now); return now >= switchAfter && !hits.isEmpty(); }

    public void hit(UUID attacker, float amount, int now) {
        if (attacker == null || !Float.isFinite(amount) || amount <= 0f) return;
        expire(now);
        if (hits.size() == CAPACITY) hits.removeFirst();
        hits.addLast(new Hit(attacker, amount, now));
    }

    public UUID choose(UUID current, float maxHealth, int now, Predicate<UUID> eligible) {
        expire(now);
        if (now < switchAfter || hits.isEmpty()) return current;

        Map<UUID, float[]> totals = new HashMap<>();
        for (Hit h : hits) {
            float[] row = totals.computeIfAbsent(h.attacker(), ignored -> new float[2]);
            row[0] += h.damage();
            row[1]++;
        }

        float[] currentRow = totals.get(current);
        // Keep threshold: 20 max health gives max(4, 3) = 4; 100 gives 15.
        if (currentRow != null && currentRow[0] >= Math.max(4f, maxHealth * 0.15f) - 1e-4f) return current;

        UUID best = current;
        float bestDamage = Math.max(4f, maxHealth * 0.10f);
        for (var entry : totals.entrySet()) {
            float[] row = entry.getValue();
            // Challengers need three hits and at least the running best total; equal totals
            // replace, so ties follow HashMap order.
            if (entry.getKey().equals(current) || row[1] < 3 || row[0] < bestDamage || !eligible.test(entry.getKey()))
                continue;
            bestDamage = row[0];
            best = entry.getKey();
        }
        if (!Objects.equals(best, current)) switchAfter = now + HOLD;
        return best;
    }

    /**
     * A hit recorded at tick 0 survives through tick 160 and is dropped at 161.
     */
    private void expire(int now) { while (!hits.isEmpty() && now - hits.peekFirst().tick() > WINDOW) hits.removeFirst(); }
}
