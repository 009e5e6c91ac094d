/*
 * Describes colosseum match options and turns a chosen setup into click codes. A mode number is an
 * index into MODES, and sizeOf, teamsOf, freeForAll and available derive team layout and
 * availability from it. The label helpers turn style, class, item, grip and armour choices into
 * display text. encode packs one setup into an int, decode unpacks it, and clicks splits that int
 * into framed 6-bit chunks; rankedClicks follows the same path with only the mode set and ranked
 * framing codes.
 */
package com.welneto.colosseum;

import com.welneto.invader.Archetype;
import com.welneto.invader.Arms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

public final class ColosseumOptions {
         /**
          * Framing codes for click sequences; all are below CHUNK, so they never coincide with
          * payload clicks, which always lie from 64 to 127.
          */
         public static final int RANKED = 1, CUSTOM_BEGIN = 10, CUSTOM_GO = 11, RANKED_BEGIN = 12, RANKED_GO = 13;
         public static final int CHUNK = 64, SIZE_32 = 20, SIZE_48 = 21, TRIAL_RING = 60;
         public static final int TRIAL = 4, ELIMINATION = 24, DEATHMATCH = 25;
         /**
          * The array index is the mode number used everywhere else; the array length also bounds
          * the mode digit in encode and decode.
          */
         public static final String[] MODES = {
                         "1 v 1",
                         "2 v 2",
                         "3 v 3 (trio)",
                         "4 v 4 (squad)",
                         "7 v 7 (Trial of Seven)",
                         "5 v 5",
                         "6 v 6",
                         "3 v 3 v 3",
                         "4 v 4 v 4",
                         "Free-for-all (4)",
                         "Free-for-all (8)",
                         "Free-for-all (12)"
        };

         private ColosseumOptions() {}

         /**
          * Players per team: modes 0 to 3 give mode + 1 (mode 2 gives 3 for 3 v 3), and each
          * free-for-all mode gives 1.
          */
         public static int sizeOf(int mode) {
                  return switch (mode) {
                           case TRIAL -> 7;
                           case 5 -> 5;
                           case 6 -> 6;
                           case 7 -> 3;
                           case 8 -> 4;
                           case 9, 10, 11 -> 1;
                           default -> Mth.m_14045_(mode + 1, 1, 4);
              };
         }

         /**
          * Number of sides: 3 for the three-team modes, the player count for free-for-all modes,
          * and 2 otherwise, so sizeOf(m) * teamsOf(m) is the total, e.g. 14 for the trial.
          */
         public static int teamsOf(int mode) {
                  return switch (mode) {
                           case 7, 8 -> 3;
                           case 9 -> 4;
                           case 10 -> 8;
                           case 11 -> 12;
                           default -> 2;
              };
         }

         public static boolean freeForAll(int mode) {
                  return mode >= 9;
         }

         public static boolean available(int mode, boolean large) {
                  return mode != TRIAL || large;
         }

         /**
          * Only the mode is set, with tier 1 stored as digit 0; for mode 1 the value is 10485760,
          * giving clicks 12, 64, 104, 64, 64, 64, 13.
          */
         public static int[] rankedClicks(int mode) {
                  int[] clicks = clicks(encode(mode, 0, 1, 0, 0, 0, 0));
                  clicks[0] = RANKED_BEGIN;
                  clicks[clicks.length - 1] = RANKED_GO;
                  return clicks;
         }

         private static final String[] MERGES = {
                  "berserker,hunter",   "duelist,spacer",   "knight,duelist",     "sentinel,counterpuncher",
                  "brawler,trickster",  "stalker,opportunist", "vanguard,relentless", "skirmisher,gambler"
        };

         /** Archetype ids, followed by merged styles (two ids joined by a comma). */
         public static List<String> styles() {
                  List<String> out = new ArrayList<>();
                  for (Archetype a : Archetype.ALL) out.add(a.id());
                  for (String merge : MERGES) out.add(merge);
                  return out;
         }

         /**
          * Capitalises each comma-separated part and joins them with " + ", so "knight,duelist"
          * becomes "Knight + Duelist"; every part must be non-empty, since charAt(0) is read.
          */
         public static String styleLabel(String style) {
                  StringBuilder sb = new StringBuilder();
                  for (String part : style.split(",")) {
                           if (sb.length() > 0) sb.append(" + ");
                           sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                  }
                  return sb.toString();
         }

         public static final String[] CLASSES = {
                  "straight_sword", "greatsword", "katana", "curved_greatsword", "colossal",
                  "greataxe", "dagger", "banished_knight_greatsword", "rapier", "heavy_thrusting_sword",
                  "curved_sword", "great_katana", "milady",
                  "axe", "mace", "colossal_weapon", "spear", "greatspear", "halberd", "reaper"
         };

         /**
          * Six classes have fixed labels; any other id falls through to itemLabel, so
          * "great_katana" becomes "Great katana".
          */
         public static String classLabel(String cls) {
                  return switch (cls) {
                           case "greatsword" -> "Greatsword";
                           case "straight_sword" -> "Straight sword";
                           case "curved_greatsword" -> "Curved greatsword";
                           case "colossal" -> "Colossal";
                           case "greataxe" -> "Greataxe";
                           case "katana" -> "Katana";
                           default -> itemLabel(cls);
                  };
         }

         /** Strip a namespace prefix and underscores: "minecraft:iron_sword" → "Iron sword". */
         public static String itemLabel(String id) {
                  String s = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
                  s = s.replace('_', ' ');
                  // An empty remainder, such as from an id ending in a colon, is returned as is
                  // instead of reading charAt(0).
                  return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
         }

         /**
          * The index goes through Mth.m_14045_ with bounds 0 and the last ordinal before the array
          * is read, the same form encode uses for its digits.
          */
         public static Arms.Hold grip(int i) {
                  Arms.Hold[] all = Arms.Hold.values();
                  return all[Mth.m_14045_(i, 0, all.length - 1)];
         }

         public static Arms.Armour armour(int i) {
                  Arms.Armour[] all = Arms.Armour.values();
                  return all[Mth.m_14045_(i, 0, all.length - 1)];
         }

         /**
          * This switch expression names every Arms.Hold constant and has no default, so adding a
          * constant stops it compiling until a label is added.
          */
         public static String gripLabel(int i) {
                  return switch (grip(i)) {
                           case TWO_HAND -> "Two-handed";
                           case ONE_HAND -> "One-handed";
                           case SHIELD -> "With a shield";
                           case POWERSTANCE -> "Powerstance";
                  };
         }

         public static String armourLabel(int i) {
                  Arms.Armour a = armour(i);
                  String n = a.name().toLowerCase(Locale.ROOT);
                  return Character.toUpperCase(n.charAt(0)) + n.substring(1) + " (poise " + (int) Math.round(a.poise) + ")";
         }

         // Mixed-radix packing: mode, style, tier-1, class, item, grip, armour
         public static int encode(int mode, int style, int tier, int cls, int item, int grip, int armour) {
                  // Mode (12 values) is the top digit, then radices 64, 10, 32, 32, 4, 4; the
                  // largest result, 125829119, stays below 2^27 and so fits the five 6-bit chunks
                  // of clicks. Example: mode 1, style 2, tier 3 and the rest 0 give
                  // ((1*64+2)*10+2)*16384 = 10846208.
                  int v = Mth.m_14045_(mode, 0, MODES.length - 1);
                  v = v * CHUNK + Mth.m_14045_(style, 0, CHUNK - 1);
                  v = v * 10 + Mth.m_14045_(tier - 1, 0, 9);
                  v = v * 32 + Mth.m_14045_(cls, 0, 31);
                  v = v * 32 + Mth.m_14045_(item, 0, 31);
                  v = v * 4 + Mth.m_14045_(grip, 0, 3);
                  v = v * 4 + Mth.m_14045_(armour, 0, 3);
                  return v;
         }

         /** {@code [mode, style, tier, class, item, grip, armour]}. */
         public static int[] decode(int v) {
                  // Peels digits off least-significant first, the reverse of encode; v must not be
                  // negative, since Java's % would then yield negative digits.
                  int armour = v % 4;            v /= 4;
                  int grip = v % 4;              v /= 4;
                  int item = v % 32;             v /= 32;
                  int cls = v % 32;              v /= 32;
                  int tier = v % 10 + 1;         v /= 10;
                  int style = v % CHUNK;         v /= CHUNK;
                  // The leftover quotient is the mode; it goes through Mth.m_14045_ with the MODES
                  // bounds, as in encode.
                  int mode = Mth.m_14045_(v, 0, MODES.length - 1);
                  return new int[] { mode, style, tier, cls, item, grip, armour };
         }

         /** The encoded value as five 6-bit chunks (offset by CHUNK), framed by begin and go clicks. */
         public static int[] clicks(int v) {
                  // Bits 24 to 29 come first; values from encode never exceed 27 bits, so the
                  // first payload click stays between 64 and 71.
                  return new int[] {
                           CUSTOM_BEGIN,
                           CHUNK + ((v >> 24) & 63),
                           CHUNK + ((v >> 18) & 63),
                           CHUNK + ((v >> 12) & 63),
                           CHUNK + ((v >> 6) & 63),
                           CHUNK + (v & 63),
                           CUSTOM_GO
              };
         }
}
