package com.welneto.pvp;

/** Pure catch-roll parameters. */
final class RollCatchTiming {
	private RollCatchTiming() {}

	/** Catch-roll chance by level: 80/85/90/95/98/100% for levels 5..10, none below. */
	static double panicChance(int level) {
		return switch (level) {
			case 5 -> 0.80; case 6 -> 0.85; case 7 -> 0.90;
			case 8 -> 0.95; case 9 -> 0.98; case 10 -> 1.0;
			default -> 0.0;
		};
	}

	/** Aim error in ticks: 5 - level / 2, never below 0, and 0 from level 9. */
	static int errorRadius(int level) { return level >= 9 ? 0 : Math.max(0, 5 - level / 2); }

	/** Aims at the middle tick between the end of protection and the tick before the first response. */
	static int targetTicks(float protectedIn, float responseIn) {
		// A negative protection time counts as already over.
		int first = AttackTiming.ticks(Math.max(0.0F, protectedIn));
		int last = AttackTiming.ticks(responseIn) - 1;
		// When the response comes before protection ends, the aim stays on the end of protection.
		if (last < first) return first;
		// Example: first 4 and last 9 aim at tick 6.
		return first + (last - first) / 2;
	}

	static boolean fits(float protectedIn, float responseIn, float contactIn) {
		// The 0.0001 s margin absorbs float rounding; contact must land from the end of protection
		// up to just before the response.
		return Float.isFinite(contactIn) && responseIn > 0.0F
				&& contactIn >= protectedIn - 0.0001F && contactIn < responseIn - 0.0001F;
	}
}
