package com.welneto.pvp;

/** One combatant's mana: starts full and regenerates 0.1 per tick (2 per second). */
public final class ManaPool {

    public static final double CAPACITY = 150;

    private double value = CAPACITY;

    public double value() {
        return value;
    }

    /** Restores a saved value, clamped to [0, CAPACITY]; a non-finite value restores as empty. */
    public void restoreSaved(double saved) {
        // A saved 200 restores as 150, and -5 restores as 0.
        value = Double.isFinite(saved) ? Math.max(0.0, Math.min(CAPACITY, saved)) : 0.0;
    }

    public boolean spend(double cost) {
        // A NaN, negative or unaffordable cost is refused and leaves the value unchanged. A cost
        // equal to the value is allowed and empties the pool.
        if (!Double.isFinite(cost) || cost < 0 || cost > value) {
            return false;
        }
        value -= cost;
        return true;
    }

    public void tick() {
        // Refilling from empty takes 1500 ticks.
        value = Math.min(CAPACITY, value + 0.1);
    }
}
