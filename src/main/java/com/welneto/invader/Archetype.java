/*
 * Holds an invader's fighting profile as a record of trait weights, plus a minimum tier and a
 * parry value. Twenty built-in profiles are constants gathered in ALL. byId and exists look ids up
 * in ALL. own builds custom profiles whose id is the base id with the own_ prefix. Such ids are
 * outside ALL, so byId maps them to DUELIST and exists rejects them. However, reader still treats
 * an own_ id as a reader when its base is one. focuses and own use the same 13-value order, so a
 * profile's traits can be read out and rebuilt.
 */
package com.welneto.invader;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The built-in fighter archetypes an invader can be. */
public record Archetype(String id, String label, double aggression, double patience, double range, double risk,
        double probe, double chase, double heavy, double trade, double counter,
        double jump, double guard, double shield, int minTier, double parry) {
    /**
     * Shorter form used by most constants: minTier defaults to 1 and parry to 0.0.
     */
    public Archetype(String id, String label, double aggression, double patience, double range, double risk,
            double probe, double chase, double heavy, double trade, double counter,
            double jump, double guard, double shield) {
        this(id, label, aggression, patience, range, risk, probe, chase, heavy, trade, counter, jump, guard, shield, 1, 0.0);
    }

	/**
	 * Arguments follow the record order: aggression, patience, range, risk, probe, chase, heavy,
	 * trade, counter, jump, guard, shield.
	 */
	public static final Archetype BERSERKER = new Archetype("berserker", "Berserker", 0.95, 0.10, 0.15, 0.95, 0.10, 0.70, 0.60, 0.90, 0.60, 0.45, 0.05, 0.0);
	public static final Archetype BRAWLER = new Archetype("brawler", "Brawler", 0.75, 0.30, 0.25, 0.65, 0.25, 0.45, 0.50, 0.75, 0.55, 0.30, 0.10, 0.0);
	public static final Archetype RELENTLESS = new Archetype("relentless", "Relentless", 0.95, 0.10, 0.30, 0.80, 0.15, 0.95, 0.45, 0.55, 0.45, 0.35, 0.05, 0.0);
	public static final Archetype JUGGERNAUT = new Archetype("juggernaut", "Juggernaut", 0.85, 0.20, 0.20, 0.90, 0.05, 0.50, 0.80, 1.00, 0.85, 0.30, 0.05, 0.0);
	public static final Archetype GAMBLER = new Archetype("gambler", "Gambler", 0.60, 0.40, 0.45, 1.00, 0.15, 0.50, 0.85, 0.60, 0.50, 0.50, 0.05, 0.0);
	public static final Archetype HUNTER = new Archetype("hunter", "Hunter", 0.65, 0.50, 0.55, 0.45, 0.30, 0.90, 0.40, 0.35, 0.50, 0.40, 0.05, 0.0);
	public static final Archetype SKIRMISHER = new Archetype("skirmisher", "Skirmisher", 0.55, 0.50, 0.75, 0.35, 0.60, 0.60, 0.25, 0.15, 0.60, 0.50, 0.05, 0.0);
	public static final Archetype DUELIST = new Archetype("duelist", "Duelist", 0.50, 0.65, 0.50, 0.35, 0.60, 0.35, 0.35, 0.30, 0.70, 0.30, 0.10, 0.0);
	public static final Archetype SPACER = new Archetype("spacer", "Spacer", 0.35, 0.75, 0.90, 0.30, 0.80, 0.20, 0.20, 0.15, 0.60, 0.30, 0.05, 0.0);
	public static final Archetype STALKER = new Archetype("stalker", "Stalker", 0.40, 0.90, 0.70, 0.25, 0.45, 0.50, 0.30, 0.20, 0.80, 0.30, 0.05, 0.0);
	public static final Archetype COUNTERPUNCHER = new Archetype("counterpuncher", "Counterpuncher", 0.40, 0.70, 0.30, 0.45, 0.30, 0.30, 0.30, 0.40, 1.00, 0.30, 0.10, 0.0);
	public static final Archetype OPPORTUNIST = new Archetype("opportunist", "Opportunist", 0.10, 1.00, 0.60, 0.30, 0.20, 0.45, 0.45, 0.20, 0.95, 0.30, 0.05, 0.0);
	public static final Archetype TRICKSTER = new Archetype("trickster", "Trickster", 0.55, 0.55, 0.50, 0.55, 0.35, 0.45, 0.50, 0.30, 0.60, 0.55, 0.10, 0.0);
	public static final Archetype TURTLE = new Archetype("turtle", "Turtle", 0.15, 0.90, 0.55, 0.10, 0.50, 0.10, 0.20, 0.10, 0.55, 0.30, 0.10, 0.0);
	public static final Archetype KNIGHT = new Archetype("knight", "Knight", 0.45, 0.65, 0.35, 0.30, 0.40, 0.30, 0.35, 0.30, 0.65, 0.30, 0.55, 0.9);
	public static final Archetype BULWARK = new Archetype("bulwark", "Bulwark", 0.20, 0.90, 0.40, 0.15, 0.35, 0.15, 0.30, 0.15, 0.70, 0.30, 0.70, 1.0);
	public static final Archetype VANGUARD = new Archetype("vanguard", "Vanguard", 0.70, 0.35, 0.25, 0.55, 0.25, 0.50, 0.50, 0.50, 0.55, 0.30, 0.35, 0.7);
	public static final Archetype SENTINEL = new Archetype("sentinel", "Sentinel", 0.35, 0.80, 0.45, 0.25, 0.45, 0.20, 0.30, 0.20, 0.75, 0.30, 0.50, 0.0);
	public static final Archetype WARDEN = new Archetype("warden", "Warden", 0.60, 0.45, 0.35, 0.45, 0.35, 0.40, 0.45, 0.40, 0.60, 0.35, 0.30, 0.0);
	/**
	 * The only built-in using the full constructor, giving a minimum tier of 7 and a parry of
	 * 0.20.
	 */
	public static final Archetype RIPOSTE = new Archetype("riposte", "Riposte", 0.35, 0.80, 0.35, 0.35, 0.35, 0.25, 0.30, 0.25, 1.00, 0.30, 0.60, 0.0, 7, 0.20);

    // Archetype ids counted as readers; own_ variants of these count too.
	private static final Set<String> READERS = Set.of("duelist", "spacer", "stalker", "counterpuncher", "opportunist", "trickster", "turtle", "sentinel", "riposte");

    public boolean reader() {
        // Example: "own_stalker" drops the prefix to "stalker", which is in READERS, so it is
        // true. A bare "own_" leaves "", which is not.
        return READERS.contains(id) || (id.startsWith(OWN) && READERS.contains(id.substring(OWN.length())));
    }

    public static final String OWN = "own_";

    /** A custom profile with its own label and traits, keyed off a base archetype's id. */
    public static Archetype own(String name, Archetype base, double[] f) {
        // copyOf pads a short array with zeros and drops extra values. A 12-value array thus gets
        // parry 0.0, and a 13th value becomes parry. minTier is always 1 here, whatever the base's
        // tier.
        double[] v = Arrays.copyOf(f, 13);
        return new Archetype(OWN + base.id, name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], 1, v[12]);
    }

    /** The 13 trait values (base axes, then guard, shield, parry), in the order {@link #own} reads them. */
    public double[] focuses() {
        // Returns a new array on each call. Passing it to own keeps the traits but resets minTier
        // to 1 and prefixes the id.
        return new double[] { aggression, patience, range, risk, probe, chase, heavy, trade, counter,
                jump, guard, shield, parry };
    }

    /**
     * byId and exists search this list in order; the built-in ids are all distinct.
     */
    public static final List<Archetype> ALL = List.of(Archetype.BERSERKER, Archetype.BRAWLER, Archetype.RELENTLESS, Archetype.JUGGERNAUT, Archetype.GAMBLER, Archetype.HUNTER, Archetype.SKIRMISHER, Archetype.DUELIST, Archetype.SPACER, Archetype.STALKER, Archetype.COUNTERPUNCHER, Archetype.OPPORTUNIST, Archetype.TRICKSTER, Archetype.TURTLE, Archetype.KNIGHT, Archetype.BULWARK, Archetype.VANGUARD, Archetype.SENTINEL, Archetype.WARDEN, Archetype.RIPOSTE);

    /** Resolve by id; unknown ids fall back to DUELIST. */
    public static Archetype byId(String id) {
        // Lookup trims and lower-cases the id, so " Knight " finds KNIGHT. A null id becomes "",
        // which matches nothing and yields DUELIST.
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (Archetype a : ALL) {
            if (a.id.equals(key)) return a;
        }
        return DUELIST;
    }

    /** True when {@code id} names a built-in archetype. */
    public static boolean exists(String id) {
        // Normalises the same way as byId; null and own_ ids give false.
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (Archetype a : ALL) {
            if (a.id.equals(key)) return true;
        }
        return false;
    }
}
