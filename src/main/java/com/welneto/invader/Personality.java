package com.welneto.invader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

/**
 * A fighter's {@link Tier} and a weighted mix of {@link Archetype}s, with the archetype axes folded into one
 * set of values. Value-immutable.
 */
public final class Personality {
    /** One archetype in the mix, with its weight. */
    public record Share(Archetype archetype, double weight) {}

    /**
     * Holds only shares with a positive weight, and is never empty.
     */
    public final List<Share> shares;
    public final Tier tier;

    // The archetype axes, averaged by share.
    public final double aggression;
    public final double patience;
    public final double range;
    public final double risk;
    public final double probe;
    public final double chase;
    public final double heavy;
    public final double trade;
    public final double counter;
    public final double jump;
    public final double guard;
    public final double shield;
    public final double parry;
    public final double reader;

    public Personality(List<Share> shares, Tier tier) {
        List<Share> kept = new ArrayList<>();
        double total = 0;
        for (Share s : shares) {
            // Zero and negative weights are dropped and do not count toward the total.
            if (s.weight() > 0) { kept.add(s); total += s.weight(); }
        }
        // With no positive share left, the mix becomes pure DUELIST.
        if (kept.isEmpty()) { kept.add(new Share(Archetype.DUELIST, 1)); total = 1; }
        this.shares = List.copyOf(kept);

        // The tier is raised to the highest minimum tier among the archetypes.
        int floor = 1;
        for (Share share : kept) floor = Math.max(floor, share.archetype().minTier());
        // For example, tier 2 mixed with an archetype of minimum tier 4 becomes tier 4. The floor
        // is never below 1.
        this.tier = tier.level() >= floor ? tier : new Tier(floor);

        double aggression = 0, patience = 0, range = 0, risk = 0;
        double probe = 0, chase = 0, heavy = 0, trade = 0, counter = 0, jump = 0;
        double guard = 0, shield = 0, parry = 0, reader = 0;
        for (Share s : kept) {
            // Weights are normalised: shares of 3 and 1 count 0.75 and 0.25, so each axis is a
            // weighted mean of the archetypes.
            double w = s.weight() / total;
            Archetype a = s.archetype();
            aggression += a.aggression() * w;
            patience += a.patience() * w;
            range += a.range() * w;
            risk += a.risk() * w;
            probe += a.probe() * w;
            chase += a.chase() * w;
            heavy += a.heavy() * w;
            trade += a.trade() * w;
            counter += a.counter() * w;
            jump += a.jump() * w;
            guard += a.guard() * w;
            shield += a.shield() * w;
            parry += a.parry() * w;
            // reader becomes the share of weight held by reading archetypes; 0.75 in the example
            // above if only the first archetype reads.
            reader += (a.reader() ? 1 : 0) * w;
        }
        this.aggression = aggression;
        this.patience = patience;
        this.range = range;
        this.risk = risk;
        this.probe = probe;
        this.chase = chase;
        this.heavy = heavy;
        this.trade = trade;
        this.counter = counter;
        this.jump = jump;
        this.guard = guard;
        this.shield = shield;
        this.parry = parry;
        this.reader = reader;
    }

    /** A pure personality of a single archetype. */
    public static Personality of(Archetype archetype, int tier) {
        return new Personality(List.of(new Share(archetype, 1)), new Tier(tier));
    }

    /** Archetype labels in descending share. Equal weights keep their stored order. */
    public String label() {
        List<Share> ranked = new ArrayList<>(shares);
        // List.sort is stable, so equal weights keep their stored order.
        ranked.sort((a, b) -> Double.compare(b.weight(), a.weight()));
        StringBuilder label = new StringBuilder();
        for (Share share : ranked) {
            if (label.length() > 0) label.append('/');
            label.append(share.archetype().label());
        }
        return label.toString();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // This stores the tier after it was raised to the archetype floor.
        tag.m_128405_("tier", tier.level());
        ListTag list = new ListTag();
        for (Share s : shares) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", s.archetype().id());
            // Raw weights are stored, not normalised ones.
            entry.m_128347_("w", s.weight());
            // An archetype that is not registered is saved with its own label and axes.
            if (!Archetype.exists(s.archetype().id())) {
                entry.m_128359_("label", s.archetype().label());
                ListTag axes = new ListTag();
                for (double v : s.archetype().focuses()) axes.add(DoubleTag.m_128500_(v));
                entry.m_128365_("axes", axes);
            }
            list.add(entry);
        }
        tag.m_128365_("archetypes", list);
        return tag;
    }

    /** Reads what {@link #save} wrote. A missing tier defaults to 5. */
    public static Personality load(CompoundTag tag) {
        int tier = tag.m_128441_("tier") ? tag.m_128451_("tier") : 5;
        List<Share> shares = new ArrayList<>();
        ListTag list = tag.m_128437_("archetypes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String id = entry.m_128461_("id");
            Archetype archetype = Archetype.byId(id);
            if (entry.m_128441_("axes")) {
                ListTag axes = entry.m_128437_("axes", 6);
                double[] focus = new double[axes.size()];
                for (int a = 0; a < focus.length; a++) focus[a] = axes.m_128772_(a);
                // Rebuild the custom archetype on top of its base archetype.
                archetype = Archetype.own(entry.m_128461_("label"),
                        Archetype.byId(id.startsWith("own_") ? id.substring("own_".length()) : id), focus);
            }
            // A missing weight defaults to 1. The constructor drops non-positive weights again and
            // reapplies the tier floor.
            shares.add(new Share(archetype, entry.m_128441_("w") ? entry.m_128459_("w") : 1));
        }
        return new Personality(shares, new Tier(tier));
    }

    /** Separators between the parts of a spec. */
    private static final Pattern SPLIT = Pattern.compile("[,+/ ]+");

    /** Parses {@code id:weight} parts. A bare id has weight 1; unknown ids are skipped. */
    public static List<Share> parse(String spec) {
        List<Share> shares = new ArrayList<>();
        if (spec == null) return shares;
        // For example, "a:2+b" gives a with weight 2 and b with weight 1.
        for (String item : SPLIT.split(spec)) {
            if (item.isBlank()) continue;
            String[] part = item.split(":");
            if (!Archetype.exists(part[0])) continue;
            double weight = 1;
            // An unparsable weight stays 1. Zero or negative weights are kept here but dropped by
            // the constructor. Parts after a second colon are ignored.
            if (part.length > 1) try { weight = Double.parseDouble(part[1]); } catch (NumberFormatException ignored) {}
            shares.add(new Share(Archetype.byId(part[0]), weight));
        }
        return shares;
    }
}
