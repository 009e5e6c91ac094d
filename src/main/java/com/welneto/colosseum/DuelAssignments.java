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

/** Assigns each fighter an opponent on the other side. Valid pairs are kept, the closest free
 * fighters then meet head on, and any surplus is spread over the opponents by load. */
public final class DuelAssignments {
	public record Fighter(UUID id, double x, double z) {
		double distance(Fighter other) {
			double dx = x - other.x, dz = z - other.z;
			return dx * dx + dz * dz;
		}
	}

	private final Map<UUID, UUID> targets = new LinkedHashMap<>();
	private Set<UUID> previousA = Set.of(), previousB = Set.of();

	public UUID target(UUID fighter) {
		return targets.get(fighter);
	}

	/** Sets a fighter's target ahead of the next update. */
	public void prefer(UUID fighter, UUID opponent) {
		if (opponent != null)
			targets.put(fighter, opponent);
	}

	public void update(List<Fighter> a, List<Fighter> b) {
		Set<UUID> idsA = ids(a), idsB = ids(b);
		if (idsA.equals(previousA) && idsB.equals(previousB))
			return;
		previousA = idsA;
		previousB = idsB;
		// Drop assignments that no longer join fighters on opposite sides.
		targets.entrySet().removeIf(e -> !(idsA.contains(e.getKey()) && idsB.contains(e.getValue()))
				&& !(idsB.contains(e.getKey()) && idsA.contains(e.getValue())));
		List<Fighter> freeA = new ArrayList<>(a.stream().filter(f -> !targets.containsKey(f.id())).toList());
		List<Fighter> freeB = new ArrayList<>(b.stream().filter(f -> !targets.containsKey(f.id())).toList());
		while (!freeA.isEmpty() && !freeB.isEmpty()) {
			Fighter left = null, right = null;
			double best = Double.MAX_VALUE;
			for (Fighter x : freeA)
				for (Fighter y : freeB) {
					double distance = x.distance(y);
					if (distance < best) {
						best = distance;
						left = x;
						right = y;
					}
				}
			targets.put(left.id(), right.id());
			targets.put(right.id(), left.id());
			freeA.remove(left);
			freeB.remove(right);
		}
		fill(a, b);
		fill(b, a);
	}

	private static Set<UUID> ids(List<Fighter> side) {
		Set<UUID> result = new HashSet<>();
		for (Fighter f : side)
			result.add(f.id());
		return result;
	}

	private void fill(List<Fighter> us, List<Fighter> them) {
		if (them.isEmpty())
			return;
		// Count how many of us already target each opponent; free fighters take the least loaded.
		Map<UUID, Integer> loads = new HashMap<>();
		for (Fighter f : them)
			loads.put(f.id(), 0);
		for (Fighter f : us) {
			UUID t = targets.get(f.id());
			if (t != null)
				loads.merge(t, 1, Integer::sum);
		}
		for (Fighter f : us)
			if (!targets.containsKey(f.id())) {
				Fighter best = them.stream()
						.min(Comparator.comparingInt((Fighter t) -> loads.get(t.id()))
								.thenComparingDouble(f::distance))
						.orElseThrow();
				targets.put(f.id(), best.id());
				loads.merge(best.id(), 1, Integer::sum);
			}
		// Most attackers one opponent should carry while others have room.
		int cap = Math.max(2, (us.size() + them.size() - 1) / them.size());
		// Give each opponent one attacker when we have enough, and move attackers off any opponent
		// above the cap onto one below it.
		for (Fighter destination : them) {
			while (loads.get(destination.id()) < (us.size() >= them.size() ? 1 : 0)
					|| loads.values().stream().anyMatch(n -> n > cap) && loads.get(destination.id()) < cap) {
				Fighter donor = us.stream().filter(f -> {
					int n = loads.get(targets.get(f.id()));
					return !destination.id().equals(targets.get(f.id()))
							&& n > (loads.get(destination.id()) == 0 ? 1 : cap);
				}).min(Comparator.comparingDouble(destination::distance)).orElse(null);
				if (donor == null)
					break;
				loads.merge(targets.put(donor.id(), destination.id()), -1, Integer::sum);
				loads.merge(destination.id(), 1, Integer::sum);
			}
		}
	}
}
