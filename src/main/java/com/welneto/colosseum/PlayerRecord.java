/*
 * Holds one player's arena career in mutable public counters. add updates them after each fight,
 * addTags folds in the match's technique reads, and save and load convert the whole record to and
 * from NBT. Ranked fights shift the rating by the supplied change and track its best, while custom
 * fights only count wins and losses. Per-weapon and per-tier win/loss pairs, a technique tally and
 * the ten latest results are kept alongside.
 */
package com.welneto.colosseum;

import com.welneto.pvp.PlayerTags;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** One competitor's career: counters plus the techniques read across their fights. */
public final class PlayerRecord {
  /**
   * load clamps this to 0 through 1,000,000.
   */
  public int crowns;
  /**
   * New records start migrated; load treats saved data that has crowns but no flag as not yet
   * migrated.
   */
  public boolean experienceMigrated = true;
  public final List<Integer> pendingExperience = new ArrayList<>();
  public int rating = Ranks.START;
  public int bestRating = Ranks.START;
  public int rankedWins, rankedLosses, customWins, customLosses;
  public int streak, bestStreak;
  public int ticksFought;
  public float dealt, taken;
  public int hitsLanded, hitsTaken;
  /**
   * Zero means no win yet, which add relies on when it records the first win.
   */
  public int fastestWinTicks;
  /** Per weapon class: [wins, losses]. */
  public final Map<String, int[]> byWeapon = new LinkedHashMap<>();
  /** Per difficulty tier: [wins, losses]. */
  public final int[][] byTier = new int[10][2];
  /** Per technique: [summed strength, times read]; divide for the average. */
  public final Map<PlayerTags.Tag, double[]> tags = new EnumMap<>(PlayerTags.Tag.class);
  public final List<String> history = new ArrayList<>();

  /**
   * History is kept newest first and trimmed to this many entries.
   */
  private static final int HISTORY = 10;

  public int wins() {
    return rankedWins + customWins;
  }

  public int losses() {
    return rankedLosses + customLosses;
  }

  public int fights() {
    return wins() + losses();
  }

  /**
   * hits is added to hitsLanded and hitLanded to hitsTaken; ratingChange applies only to ranked
   * fights.
   */
  public void add(boolean won, boolean ranked, int tier, String style, String weapon,
                  int ticks, float dmgDealt, float dmgTaken, int hits, int hitLanded,
                  int ratingChange) {
    if (ranked) {
      if (won) {
        rankedWins++;
      } else {
        rankedLosses++;
      }
      rating += ratingChange;
      bestRating = Math.max(bestRating, rating);
    } else if (won) {
      customWins++;
    } else {
      customLosses++;
    }
    // Positive streaks count wins and negative ones losses, and a change of result restarts at ±1.
    // Example: -3 then a win gives max(1, -2) = 1; 4 then a loss gives min(-1, 3) = -1.
    streak = won ? Math.max(1, streak + 1) : Math.min(-1, streak - 1);
    bestStreak = Math.max(bestStreak, streak);
    ticksFought += ticks;
    dealt += dmgDealt;
    taken += dmgTaken;
    hitsLanded += hits;
    hitsTaken += hitLanded;
    if (won && (fastestWinTicks == 0 || ticks < fastestWinTicks)) {
      fastestWinTicks = ticks;
    }
    byWeapon.computeIfAbsent(weapon, k -> new int[2])[won ? 0 : 1]++;
    // The tier is clamped only for indexing, so tier 0 counts as tier 1 and tier 12 as tier 10;
    // history keeps the raw tier.
    byTier[Math.max(1, Math.min(10, tier)) - 1][won ? 0 : 1]++;
    // Example entry: "L|ranked|T3 style|sword|45|-14", with fight length in whole seconds (ticks /
    // 20). Custom fights still join a final field with no rating text.
    history.add(0, String.join("|", won ? "W" : "L", ranked ? "ranked" : "custom",
      "T" + tier + " " + style, weapon, Integer.toString(ticks / 20),
      ranked ? (ratingChange >= 0 ? "+" : "") + ratingChange : ""));
    while (history.size() > HISTORY) {
      history.remove(history.size() - 1);
    }
  }

  /** Fold one match's reads into the career tally. */
  public void addTags(PlayerTags reads) {
    // Only techniques both seen and known are folded in. Strength is weighted by its sighting
    // count, so tag returns a weighted average.
    for (var t : PlayerTags.Tag.values()) {
      int seen = reads.seen(t);
      if (seen > 0 && reads.known(t)) {
        double[] a = tags.computeIfAbsent(t, k -> new double[2]);
        a[0] += reads.strength(t) * seen;
        a[1] += seen;
      }
    }
  }

  /** Career average for a technique, or -1 when too few observations to show. */
  public double tag(PlayerTags.Tag t) {
    double[] a = tags.get(t);
    // Needs at least two observations; a sum of 1.4 over 2 gives 0.7.
    return a == null || a[1] < 2 ? -1 : a[0] / a[1];
  }

  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.m_128405_("crowns", crowns);
    tag.m_128379_("experienceMigrated", experienceMigrated);
    tag.m_128408_("pendingExperience", pendingExperience);
    tag.m_128405_("rating", rating);
    tag.m_128405_("best", bestRating);
    tag.m_128405_("rw", rankedWins);
    tag.m_128405_("rl", rankedLosses);
    tag.m_128405_("cw", customWins);
    tag.m_128405_("cl", customLosses);
    tag.m_128405_("streak", streak);
    tag.m_128405_("bestStreak", bestStreak);
    tag.m_128405_("ticks", ticksFought);
    tag.m_128350_("dealt", dealt);
    tag.m_128350_("taken", taken);
    tag.m_128405_("hl", hitsLanded);
    tag.m_128405_("ht", hitsTaken);
    tag.m_128405_("fastest", fastestWinTicks);
    CompoundTag weapons = new CompoundTag();
    byWeapon.forEach((k, v) -> weapons.m_128385_(k, v));
    tag.m_128365_("weapons", weapons);
    // Flattens the tiers into 20 ints as wins and losses pairs, tier 1 first.
    int[] tiers = new int[20];
    for (int i = 0; i < 10; i++) {
      tiers[i * 2] = byTier[i][0];
      tiers[i * 2 + 1] = byTier[i][1];
    }
    tag.m_128385_("tiers", tiers);
    CompoundTag reads = new CompoundTag();
    tags.forEach((k, v) -> {
      CompoundTag one = new CompoundTag();
      one.m_128347_("sum", v[0]);
      one.m_128347_("seen", v[1]);
      reads.m_128365_(k.name(), one);
    });
    tag.m_128365_("tags", reads);
    ListTag h = new ListTag();
    for (String s : history) {
      h.add(StringTag.m_129297_(s));
    }
    tag.m_128365_("history", h);
    return tag;
  }

  public static PlayerRecord load(CompoundTag tag) {
    PlayerRecord r = new PlayerRecord();
    r.crowns = tag.m_128441_("crowns") ? Math.max(0, Math.min(1_000_000, tag.m_128451_("crowns"))) : 0;
    r.experienceMigrated = tag.m_128441_("experienceMigrated")
      ? tag.m_128471_("experienceMigrated")
      : !tag.m_128441_("crowns");
    // A missing or wrong-typed entry reads as an empty array, leaving the list empty.
    for (int delta : tag.m_128465_("pendingExperience")) r.pendingExperience.add(delta);
    r.rating = tag.m_128441_("rating") ? tag.m_128451_("rating") : Ranks.START;
    // Without a saved best, the loaded rating serves as the best.
    r.bestRating = tag.m_128441_("best") ? tag.m_128451_("best") : r.rating;
    r.rankedWins = tag.m_128451_("rw");
    r.rankedLosses = tag.m_128451_("rl");
    r.customWins = tag.m_128451_("cw");
    r.customLosses = tag.m_128451_("cl");
    r.streak = tag.m_128451_("streak");
    r.bestStreak = tag.m_128451_("bestStreak");
    r.ticksFought = tag.m_128451_("ticks");
    r.dealt = tag.m_128457_("dealt");
    r.taken = tag.m_128457_("taken");
    r.hitsLanded = tag.m_128451_("hl");
    r.hitsTaken = tag.m_128451_("ht");
    r.fastestWinTicks = tag.m_128451_("fastest");
    CompoundTag weapons = tag.m_128469_("weapons");
    for (String k : weapons.m_128431_()) {
      int[] v = weapons.m_128465_(k);
      // Only two-element arrays are kept, so indexing [0] and [1] in add stays in range.
      if (v.length == 2) {
        r.byWeapon.put(k, v);
      }
    }
    int[] tiers = tag.m_128465_("tiers");
    // A shorter array fills only its complete pairs; the remaining tiers stay at zero.
    for (int i = 0; i < 10 && i * 2 + 1 < tiers.length; i++) {
      r.byTier[i][0] = tiers[i * 2];
      r.byTier[i][1] = tiers[i * 2 + 1];
    }
    CompoundTag reads = tag.m_128469_("tags");
    for (String k : reads.m_128431_()) {
      try {
        var t = PlayerTags.Tag.valueOf(k);
        CompoundTag one = reads.m_128469_(k);
        r.tags.put(t, new double[] {one.m_128459_("sum"), one.m_128459_("seen")});
      } catch (IllegalArgumentException ignored) {
        // A technique this version no longer knows; old data is dropped silently.
      }
    }
    // Only string elements are read back, in their saved newest-first order.
    ListTag h = tag.m_128437_("history", Tag.TAG_STRING);
    for (int i = 0; i < h.size(); i++) {
      r.history.add(h.m_128778_(i));
    }
    return r;
  }
}
