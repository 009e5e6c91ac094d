package com.welneto.colosseum;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** The ladder: ten ranks, one Elo rating driving them, difficulty tiers answering them. */
public final class Ranks {
  public static final int START = 1000;
  private static final int K = 32;
  private static final String[] NAMES = {"Hollow", "Squire", "Sellsword", "Knight", "Banneret",
    "Champion", "Warlord", "Paragon", "Legend", "Lord of the Arena"};

  private Ranks() {
  }

  public static int rank(int rating) {
    // Division truncates toward zero, so ratings 701 to 899 all give rank 1; 900 gives 2 and 1700
    // or more gives 10.
    return Mth.m_14045_(1 + (rating - 800) / 100, 1, 10);
  }

  public static String name(int rank) {
    return NAMES[Mth.m_14045_(rank, 1, 10) - 1];
  }

  /** Worst rating that still earns the rank. */
  public static int floor(int rank) {
    // Matches rank(): rank 2 starts at 900; rank 1 has no lower bound.
    return rank <= 1 ? -1073741824 : 800 + (rank - 1) * 100;
  }

  /** Mostly even matches; one tier up or down a fifth of the time each. */
  public static int opponentTier(int rating, RandomSource random) {
    int tier = rank(rating);
    double r = random.m_188500_();
    if (r < 0.20) {
      tier++;
    } else if (r < 0.40) {
      tier--;
    }
    return Mth.m_14045_(tier, 1, 10);
  }

  /** Rating estimate of a difficulty tier. */
  public static int ratingOf(int tier) {
    // Middle of the rank's band: tier 3 gives 1050.
    return 800 + (Mth.m_14045_(tier, 1, 10) - 1) * 100 + 50;
  }

  /** Elo change for a fight against an opponent of the given tier. */
  public static int change(int rating, int tier, boolean won) {
    // Example: rating 1000 against tier 3 (1050) expects about 0.43, so a win gives +18 and a loss
    // -14.
    double expected = 1.0 / (1.0 + Math.pow(10.0, (ratingOf(tier) - rating) / 400.0));
    return (int) Math.round(K * ((won ? 1.0 : 0.0) - expected));
  }
}
