/*
 * Holds a roll's deadlines as seconds from its start. The tick factories range-check each input
 * and divide by 20, and the age-taking methods turn those deadlines into time left, clamped at
 * zero.
 */
package com.welneto.pvp;

/**
 * Roll timing in seconds: when protection ends, when movement ends and when each follow-up action becomes available.
 * {@link #catchIn(float)} is the time until a catching hit should land.
 */
record RollWindows(float protectedUntil, float action, float movement, float attack, float guard,
		float repeat, float jump, float secondaryAttack) {
	/**
	 * With no separate value, the secondary attack opens together with the primary attack.
	 */
	RollWindows(float protectedUntil, float action, float movement, float attack, float guard, float repeat, float jump) {
		this(protectedUntil, action, movement, attack, guard, repeat, jump, attack);
	}

	/**
	 * Repeat and jump both default to the action deadline.
	 */
	static RollWindows ticks(int protectedUntil, int action, int movement, int attack, int guard) {
		return ticks(protectedUntil, action, movement, attack, guard, action, action);
	}

	static RollWindows ticks(int protectedUntil, int action, int movement, int attack, int guard,
			int repeat, int jump) {
		return ticks(protectedUntil, action, movement, attack, guard, repeat, jump, attack);
	}

	static RollWindows ticks(int protectedUntil, int action, int movement, int attack, int guard,
			int repeat, int jump, int secondaryAttack) {
		// Each deadline must lie in 0..200 ticks (0..10 s), or the whole set is rejected with an
		// exception.
		for (int value : new int[]{protectedUntil, action, movement, attack, guard, repeat, jump, secondaryAttack}) {
			if (value < 0 || value > 200) throw new IllegalArgumentException("Invalid roll deadlines");
		}
		return new RollWindows(protectedUntil / 20.0F, action / 20.0F, movement / 20.0F,
				attack / 20.0F, guard / 20.0F, repeat / 20.0F, jump / 20.0F, secondaryAttack / 20.0F);
	}

	/**
	 * The earliest moment the roller can do anything again, whichever follow-up opens first.
	 */
	float firstResponse() { return Math.min(Math.min(repeat, jump),
			Math.min(action, Math.min(secondaryAttack, Math.min(attack, guard)))); }
	float vulnerableIn(float age) { return Math.max(0.0F, protectedUntil - age); }
	float responseIn(float age) { return Math.max(0.0F, firstResponse() - age); }
	float catchIn(float age) {
		// Aims 0.1 s before movement or the first response ends, whichever is sooner, but never
		// earlier than one tick after protection ends. For example, ticks(6, 14, 12, 14, 14) gives
		// protection 0.3, movement 0.6 and first response 0.7, so the aim is max(0.35, 0.5) = 0.5,
		// and at age 0.2 the result is 0.3.
		return Math.max(0.0F, Math.max(protectedUntil + 0.05F, Math.min(movement, firstResponse()) - 0.1F) - age);
	}

	/**
	 * A contact time fits once protection has lapsed (1 ms slack) and at least 25 ms before the
	 * roller can respond.
	 */
	boolean catchFits(float age, float contact) {
		return contact >= vulnerableIn(age) - 0.001F && contact <= responseIn(age) - 0.025F;
	}
}
