/*
 * Checks whether a poise pool survives hits that are projected to land during a swing. Times are
 * in seconds, and animation windows are in ticks of 0.05 s. bonusAt and armorAt decide whether a
 * window's poise bonus or hyper armor is surely active at a hit's arrival, with one tick of slack
 * in each direction. Pool applies both to a series of hits in arrival order, and futurePool
 * projects the pool forward with regeneration.
 */
package com.welneto.pvp;

final class SwingTradeSafety {
  private SwingTradeSafety() {}

  /** Pool with the currently applied bonus removed, never below zero; NaN on invalid input. */
  static double withoutBonus(double current, double bonus) {
    return Double.isFinite(current) && Double.isFinite(bonus) && current >= 0 && bonus >= 0
        ? Math.max(0, current - bonus) : Double.NaN;
  }

  static double futurePool(double current, double maximum, double appliedBonus, double nextBonus,
                           double regen, int ticks) {
    if (!Double.isFinite(current) || !Double.isFinite(maximum) || !Double.isFinite(appliedBonus)
        || !Double.isFinite(nextBonus) || !Double.isFinite(regen) || current < 0 || maximum < 0
        || appliedBonus < 0 || appliedBonus > maximum || nextBonus < 0 || regen < 0 || ticks < 0)
      return Double.NaN;
    // The applied bonus is swapped for the next one in both the cap and the current value. For
    // example, current 30, maximum 50 with 10 applied, next 5, regen 0.01 and 20 ticks give a cap
    // of 45 and a base of 25, plus 20*0.01*50 = 10, for a result of 35.
    double cap = maximum - appliedBonus + nextBonus;
    return Math.min(cap, Math.max(0, current + nextBonus - appliedBonus)
        + ticks * regen * Math.max(maximum, cap));
  }

  static double bonusAt(PoiseBridge.Window window, double arrival, double lead,
                        double transition, double speed) {
    if (!valid(window, arrival, lead, transition, speed)) return Double.NaN;
    // The arrival minus the lead, widened by one tick each way, is scaled by speed and shifted by
    // the transition to give clip time. The bonus counts only if that whole span lies inside the
    // window. For example, delay 4 and duration 6 give [0.2, 0.5), and arrival 0.6, lead 0.2,
    // speed 1 and transition 0.1 give 0.25 to 0.35, so the bonus applies.
    double earliestClip = (arrival - lead - .05) * speed - transition;
    double latestClip = (arrival - lead + .05) * speed - transition;
    return window.duration() > 0 && earliestClip >= window.delay() * .05 - 1e-6
        && latestClip < (window.delay() + window.duration()) * .05 - 1e-6
        ? window.bonus() : 0;
  }

  static boolean armorAt(PoiseBridge.Window window, double arrival, double lead,
                         double transition, double speed, double existingArmorSeconds) {
    if (!valid(window, arrival, lead, transition, speed) || !Double.isFinite(existingArmorSeconds)
        || existingArmorSeconds < 0) return false;
    // Armor that is already held counts unless the hit lands within one tick of its end.
    if (arrival < existingArmorSeconds - .05 - 1e-6) return true;
    if (!window.hyperArmor() || window.duration() <= 0) return false;
    // This is the wall-clock start of the window, rounded up to a tick. Armor is assumed to start
    // a tick late and to end a tick early, so both uncertainties shrink the accepted span. For
    // example, lead 0.2, transition 0.1, delay 4, speed 1 and duration 6 accept arrivals in [0.55,
    // 0.7).
    double begins = lead + (transition + window.delay() * .05) / speed;
    double earliestGrant = Math.max(lead, Math.ceil(begins * 20 - 1e-6) * .05 - .05);
    double latestGrant = Math.ceil(begins * 20 - 1e-6) * .05 + .05;
    return arrival >= latestGrant - 1e-6
        && arrival < earliestGrant + window.duration() * .05 - .05 - 1e-6;
  }

  private static boolean valid(PoiseBridge.Window w, double arrival, double lead,
                               double transition, double speed) {
    return w != null && w.delay() >= 0 && w.duration() >= 0 && Double.isFinite(w.bonus())
        && w.bonus() >= 0 && Double.isFinite(arrival) && arrival >= 0
        && Double.isFinite(lead) && lead >= 0 && Double.isFinite(transition)
        && transition >= 0 && Double.isFinite(speed) && speed > 0;
  }

  /** Sequentially charges projected same-swing hits in scheduled order. */
  static final class Pool {
    private final PoiseBridge.Window window;
    private final double lead, transition, speed, existingArmorSeconds;
    /**
     * broken is sticky, so once a take fails, every later take returns false.
     */
    private double remaining, previousBonus; private double previousArrival = -1; private boolean broken;
    Pool(PoiseBridge.Window window, double basePoise, double lead, double transition,
         double speed, double existingArmorSeconds) {
      this.window = window; this.remaining = basePoise; this.lead = lead;
      this.transition = transition; this.speed = speed; this.existingArmorSeconds = existingArmorSeconds;
      this.broken = !Double.isFinite(basePoise) || basePoise < 0
          || !Double.isFinite(existingArmorSeconds) || existingArmorSeconds < 0;
    }
    boolean take(double hitPoise, double arrival) {
      double bonus = bonusAt(window, arrival, lead, transition, speed);
      // Arrival times may not go backwards, though equal times are allowed. previousArrival starts
      // at -1 so that an arrival at zero passes.
      if (broken || !Double.isFinite(bonus) || !Double.isFinite(hitPoise)
          || hitPoise < 0 || arrival < previousArrival) { broken = true; return false; }
      // Only the change in bonus since the previous hit is applied, so a bonus that lasts across
      // several hits counts once, and losing it is deducted.
      remaining = Math.max(0, remaining + bonus - previousBonus); previousBonus = bonus;
      previousArrival = arrival;
      // Armor halves the cost. With a base of 20, two hits of 12 without armor leave 8 and then
      // fail, while with armor each hit costs 6 and both pass.
      double cost = hitPoise * (armorAt(window, arrival, lead, transition, speed,
          existingArmorSeconds) ? .5 : 1.0);
      if (remaining < cost) { broken = true; return false; }
      remaining -= cost; return true;
    }
  }
}
