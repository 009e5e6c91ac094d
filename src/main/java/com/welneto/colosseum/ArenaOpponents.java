/*
 * Assigns each arena fighter one opponent on the other side, aiming for one-to-one pairs so
 * fighters don't pile onto one target. update rebuilds only when the set of fighters or their
 * sides changes. It drops stale locks, pairs the closest free opponents, repacks everything into a
 * unique matching with augmenting paths, then lets leftovers share the least-loaded enemy. target
 * reads the result; prefer injects a lock that update keeps while it stays valid.
 */
package com.welneto.colosseum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Pure anti-overlap target allocator; callers supply existing locks, never create mobs. */
public final class ArenaOpponents {
    public record Fighter(UUID id, int side, double x, double z) {
        /**
         * Squared horizontal distance, used only for ordering: (0,0) to (3,4) gives 25.
         */
        double distance(Fighter other) {
            double dx = x - other.x;
            double dz = z - other.z;
            return dx * dx + dz * dz;
        }
    }

    /**
     * Insertion order matters: when rebuilding, the earliest lock on a target keeps it.
     */
    private final Map<UUID, UUID> targets = new LinkedHashMap<>();
    /**
     * Last seen id-to-side roster; it starts empty, so an update with no fighters returns at once.
     */
    private Map<UUID, Integer> previous = Map.of();

    public UUID target(UUID fighter) { return targets.get(fighter); }
    /**
     * The lock is visible to target() at once, and update reconsiders it only after the roster
     * changes.
     */
    public void prefer(UUID fighter, UUID opponent) { if (opponent != null) targets.put(fighter, opponent); }

    public void update(List<Fighter> fighters) {
        Map<UUID, Fighter> living = new LinkedHashMap<>();
        Map<UUID, Integer> roster = new HashMap<>();
        for (Fighter fighter : fighters) { living.put(fighter.id(), fighter); roster.put(fighter.id(), fighter.side()); }
        // Positions alone never trigger a rebuild: the same ids on the same sides return here even
        // if everyone moved.
        if (roster.equals(previous)) return;
        previous = roster;
        targets.entrySet().removeIf(entry -> !living.containsKey(entry.getKey()) || !living.containsKey(entry.getValue()) || roster.get(entry.getKey()).equals(roster.get(entry.getValue())));
        List<Fighter> free = new ArrayList<>(fighters.stream().filter(fighter -> !targets.containsKey(fighter.id())).toList());
        while (true) {
            Fighter first = null; Fighter second = null; double best = Double.MAX_VALUE;
            // Closest cross-side pair among free fighters; the strict < keeps the first pair found
            // on ties, and the two then lock onto each other.
            for (Fighter left : free) for (Fighter right : free) if (left.side() != right.side() && left.distance(right) < best) {
                first = left; second = right; best = left.distance(right);
            }
            if (first == null) break;
            targets.put(first.id(), second.id()); targets.put(second.id(), first.id());
            free.remove(first); free.remove(second);
        }
        Map<UUID, Integer> loads = new HashMap<>();
        for (Fighter fighter : fighters) loads.put(fighter.id(), 0);
        for (UUID target : targets.values()) loads.merge(target, 1, Integer::sum);
        // Fighters still free had no free enemy left; each takes the enemy with the fewest
        // incoming locks, nearer on ties. loads holds every fighter id, so the comparator never
        // unboxes null.
        for (Fighter fighter : free) {
            Fighter target = fighters.stream().filter(candidate -> candidate.side() != fighter.side())
                .min(Comparator.<Fighter>comparingInt(candidate -> loads.get(candidate.id()))
                    .thenComparingDouble(fighter::distance)).orElse(null);
            if (target != null) { targets.put(fighter.id(), target.id()); loads.merge(target.id(), 1, Integer::sum); }
        }

        // Rebuild a one-to-one assignment with augmenting paths, treating existing locks
        // as preferences; fighters left without a unique opponent share the least-loaded one.
        Map<UUID, UUID> unique = new LinkedHashMap<>();
        Map<UUID, UUID> owner = new HashMap<>();
        // Keep the first lock on each target; later fighters locking the same target are rematched
        // below.
        for (Map.Entry<UUID, UUID> entry : targets.entrySet()) {
            if (!owner.containsKey(entry.getValue())) { unique.put(entry.getKey(), entry.getValue()); owner.put(entry.getValue(), entry.getKey()); }
        }
        // Each search gets a fresh visited set.
        for (Fighter fighter : fighters) if (!unique.containsKey(fighter.id())) assign(fighter, living, unique, owner, new HashSet<>());
        targets.clear(); targets.putAll(unique);
        loads.replaceAll((id, count) -> 0);
        for (UUID target : targets.values()) loads.merge(target, 1, Integer::sum);
        // Fighters without a unique partner, such as a third fighter facing two enemies, join the
        // least-loaded enemy.
        for (Fighter fighter : fighters) if (!targets.containsKey(fighter.id())) {
            Fighter target = fighters.stream().filter(candidate -> candidate.side() != fighter.side())
                .min(Comparator.<Fighter>comparingInt(candidate -> loads.get(candidate.id()))
                    .thenComparingDouble(fighter::distance)).orElse(null);
            if (target != null) { targets.put(fighter.id(), target.id()); loads.merge(target.id(), 1, Integer::sum); }
        }
    }

    /**
     * Augmenting-path step: tries enemies without an owner first, nearest first; for an owned
     * enemy it recursively tries to move that owner elsewhere, and visited stops an enemy being
     * tried twice in one search. Returns false when no chain frees an enemy.
     */
    private static boolean assign(Fighter fighter, Map<UUID, Fighter> living, Map<UUID, UUID> targets,
                                  Map<UUID, UUID> owner, Set<UUID> visited) {
        List<Fighter> choices = living.values().stream()
            .filter(candidate -> candidate.side() != fighter.side())
            .sorted(Comparator.<Fighter>comparingInt(candidate -> owner.containsKey(candidate.id()) ? 1 : 0)
                .thenComparingDouble(fighter::distance)).toList();
        for (Fighter choice : choices) {
            if (!visited.add(choice.id())) continue;
            UUID previous = owner.get(choice.id());
            if (previous == null || assign(living.get(previous), living, targets, owner, visited)) {
                targets.put(fighter.id(), choice.id());
                owner.put(choice.id(), fighter.id());
                return true;
            }
        }
        return false;
    }
}
