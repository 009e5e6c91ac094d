package com.welneto.pvp;

/**
 * Sums armour attribute modifiers to decide whether the wearer counts as lightly armoured (12 or less). A non-finite
 * amount or an unknown operation marks the result invalid, so it is never light.
 */
final class RollArmour {
	private double added;
	private double multiplyBase;
	private double multiplyTotal = 1.0;
	private boolean valid = true;

	void add(double amount, int operation) {
		if (!Double.isFinite(amount)) {
			valid = false;
			return;
		}
		// Operation 0 adds, 1 sums base multipliers, 2 compounds total multipliers; 10 added with
		// base 0.2 and total 0.1 gives 13.2, not light.
		switch (operation) {
			case 0 -> added += amount;
			case 1 -> multiplyBase += amount;
			case 2 -> multiplyTotal *= 1.0 + amount;
			default -> valid = false;
		}
	}

	boolean light() {
		double armor = Math.max(0.0, (added + added * multiplyBase) * multiplyTotal);
		return valid && Double.isFinite(armor) && armor <= 12.0;
	}
}
