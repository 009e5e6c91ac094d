package com.welneto.invader;

import com.welneto.entity.InvaderEntity;
import com.welneto.entity.InvaderSkins;
import com.welneto.pvp.Census;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A full recipe for one named invader: it is saved, and it is dressed onto a spawned invader.
 *
 * Everything is stored by id here and resolved on use. A field left out on load is simply its
 * default, and {@link #clean()} falls back rather than failing when a choice is no longer valid.
 */
public final class MadeInvader {

    /** The move slots and their labels. */
    public static final String[] SLOTS = {"auto1", "auto2", "auto3", "auto4", "auto5", "dash", "jump", "crouch",
            "heavy", "heavy2", "run_heavy", "air_heavy"};
    public static final String[] SLOT_LABELS = {"Auto 1", "Auto 2", "Auto 3", "Auto 4", "Auto 5", "Dash attack",
            "Jump attack", "Crouch attack", "Heavy (charged)", "Second heavy", "Running heavy", "Jumping heavy"};
    /** The attack kind each slot accepts, in {@link #SLOTS} order. */
    public static final char[] SLOT_KIND = {'L', 'L', 'L', 'L', 'L', 'D', 'J', 'C', 'H', 'S', 'R', 'A'};

    /** The focus sliders' labels. */
    public static final String[] FOCUS_LABELS =
            {"Aggression", "Patience", "Range", "Risk", "Probing", "Chasing",
                    "Heavies", "Trading", "Countering", "Jump attacks", "Guarding", "Shield", "Parrying"};
    /** Short help for each focus slider. */
    public static final String[] FOCUS_HELP =
            {"how readily it goes first", "how long it holds neutral with nothing to take",
                    "0 in your face, 1 at the tip of its reach", "the worst outcome it accepts for a chance at damage",
                    "safe pokes at the edge of reach", "dash attacks, running heavies, sprint jump attacks",
                    "charged, second, jumping and running heavies", "how little a hit taken bothers it",
                    "hitting into your attack, punishing whiffs, rolls and staggers", "the jump attack out of neutral or a roll",
                    "the share of attacks it guards or parries", "the chance it carries a shield",
                    "added to its tier's parry chance"};
    /** Each focus's maximum. */
    public static final double[] FOCUS_MAX = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0.70D, 1, 0.5D};

    /** The longest a name may be. */
    public static final int MAX_NAME = 32;
    /** {@link #art} value for a rolled art; dressing passes no art for it. */
    public static final String ART_ROLLED = "*";

    public String name = "";
    public String weapon = "minecraft:iron_sword";
    public String hold = Arms.Hold.TWO_HAND.id();
    public String armour = Arms.Armour.MEDIUM.id();
    public int tier = 5;
    public String minds = "duelist";
    /**
     * When set, the invader fights by these sliders alone, as one own archetype built on the
     * first of {@link #minds} ({@link #personality()}). Null leaves {@link #minds} in charge.
     */
    @Nullable
    public double[] focuses;
    /** slot key -> attack id; a missing slot is a move never made. */
    public final Map<String, String> moves = new LinkedHashMap<>();
    /** The art id to animate with - "" for none, {@link #ART_ROLLED} for a rolled one. */
    public String art = "";
    /** {@link com.welneto.entity.InvaderSkins} index; -1 for none chosen. */
    public int skin = -1;
    /** The player who made it. */
    @Nullable
    public UUID owner;
    public String ownerName = "";

    /** The trimmed, lower-cased name used as the registry key. */
    public static String key(String name) {
        // A null name gives "", and case and outer spaces are ignored, so " Foo " and "foo" are
        // the same key.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public String key() {
        return key(name);
    }

    /** {@link #hold} resolved; anything unreadable reverts to the default. */
    public static Arms.Hold hold(String id) {
        Arms.Hold h = Arms.Hold.byName(id);
        return h == null ? Arms.Hold.TWO_HAND : h;
    }

    public static Arms.Armour armour(String id) {
        Arms.Armour a = Arms.Armour.byName(id);
        return a == null ? Arms.Armour.MEDIUM : a;
    }

    /**
     * The invader's personality. With focuses set, the blend flattens to a single own archetype
     * based on the first share and driven by the sliders.
     */
    public Personality personality() {
        List<Personality.Share> shares = Personality.parse(minds);
        if (shares.isEmpty()) {
            // An unreadable or empty blend falls back to a plain duelist at full share.
            shares = List.of(new Personality.Share(Archetype.DUELIST, 1.0));
        }
        if (focuses != null) {
            // Only the first share's archetype survives; any other shares are dropped once sliders
            // are set.
            Archetype base = shares.get(0).archetype();
            shares = List.of(new Personality.Share(Archetype.own("Own " + base.label(), base, focuses), 1.0));
        }
        return new Personality(shares, new Tier(tier));
    }

    /**
     * The filled slots as "slot=id;" pairs in slot order. Empty slots contribute nothing.
     */
    public static String movesKey(Map<String, String> moves) {
        StringBuilder sb = new StringBuilder();
        // Pairs follow SLOTS order, not map order, so the same moves always give the same key. For
        // example, {dash=x, auto1=y} gives "auto1=y;dash=x;".
        for (String s : SLOTS) {
            String id = moves.get(s);
            if (id != null && !id.isEmpty()) sb.append(s).append('=').append(id).append(';');
        }
        return sb.toString();
    }

    /**
     * Dresses an already spawned invader as this one and makes it.
     */
    public void dress(InvaderEntity invader, RandomSource random) {
        Arms.Hold h = hold(hold);
        Arms.Armour a = armour(armour);
        invader.dressAs(personality(), InvaderEntity.weaponNamed(weapon), h, a, name, "", random);
        // A rolled art is passed as null so the invader rolls its own; "" is passed through and
        // means no art.
        String art = this.art.equals(ART_ROLLED) ? null : this.art;
        invader.makeAs(name, moves, art, skin);
    }

    // ------------------------------------------------------------------
    // Storage
    // ------------------------------------------------------------------

    /** Brings every field back into range; returns an error message, or null when usable. */
    @Nullable
    public String clean() {
        // Formatting codes and control characters are stripped before trimming, so a name of only
        // codes counts as empty.
        String n = name == null ? "" : ChatFormatting.m_126649_(name).replaceAll("[\\p{Cntrl}]", "").trim();
        // Trimmed again because the cut at 32 can leave a trailing space.
        if (n.length() > MAX_NAME) n = n.substring(0, MAX_NAME).trim();
        // Only an empty name is an error, and it returns before any other field is touched.
        // Everything else is repaired silently.
        if (n.isEmpty()) return "Give it a name.";
        name = n;

        // An unknown weapon id reverts to the field default; the defaults here and in load must
        // stay in step.
        if (InvaderEntity.itemNamed(weapon) == null) weapon = "minecraft:iron_sword";
        hold = hold(hold).id();
        armour = armour(armour).id();
        tier = Mth.m_14045_(tier, 1, 10);
        if (Personality.parse(minds).isEmpty()) minds = "duelist";
        if (focuses != null) {
            double[] f = new double[FOCUS_MAX.length];
            // The result always has FOCUS_MAX's length: missing entries become 0, extra entries
            // are dropped, and NaN or infinite values become 0 before the range is applied. For
            // example, {0.5, NaN, 2} becomes 0.5, 0, 1, then ten zeros.
            for (int i = 0; i < f.length; i++) {
                double v = i < focuses.length ? focuses[i] : 0;
                double r = Double.isFinite(v) ? v : 0;
                f[i] = Mth.m_14008_(r, 0, FOCUS_MAX[i]);
            }
            focuses = f;
        }

        Map<String, String> kept = new LinkedHashMap<>();
        for (String s : SLOTS) {
            String id = moves.get(s);
            // Keys outside SLOTS, empty ids and ids whose art is not installed are dropped, and
            // the map is rebuilt in slot order.
            if (id != null && !id.isEmpty() && Arms.artInstalled(id)) kept.put(s, id);
        }
        moves.clear();
        moves.putAll(kept);

        if (!art.isEmpty() && !art.equals(ART_ROLLED) && !Arms.artInstalled(art)) art = "";
        // With no skins the range collapses to -1, meaning none chosen.
        skin = Mth.m_14045_(skin, -1, InvaderSkins.count() - 1);
        return null;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", name);
        t.m_128359_("weapon", weapon);
        t.m_128359_("hold", hold);
        t.m_128359_("armour", armour);
        t.m_128405_("tier", tier);
        t.m_128359_("minds", minds);
        if (focuses != null) {
            ListTag f = new ListTag();
            for (double v : focuses) f.add(DoubleTag.m_128500_(v));
            t.m_128365_("focuses", f);
        }
        CompoundTag m = new CompoundTag();
        moves.forEach(m::m_128359_);
        t.m_128365_("moves", m);
        t.m_128359_("art", art);
        t.m_128405_("skin", skin);
        if (owner != null) t.m_128362_("owner", owner);
        t.m_128359_("ownerName", ownerName);
        return t;
    }

    public static MadeInvader load(CompoundTag t) {
        MadeInvader m = new MadeInvader();
        // A missing name loads as "", and the registry skips such entries.
        m.name = t.m_128461_("name");
        m.weapon = t.m_128441_("weapon") ? t.m_128461_("weapon") : m.weapon;
        m.hold = t.m_128441_("hold") ? t.m_128461_("hold") : m.hold;
        m.armour = t.m_128441_("armour") ? t.m_128461_("armour") : m.armour;
        m.tier = t.m_128441_("tier") ? t.m_128451_("tier") : 5;
        m.minds = t.m_128441_("minds") ? t.m_128461_("minds") : "duelist";
        if (t.m_128441_("focuses")) {
            // Only a list of doubles is read. The array keeps whatever length was stored until
            // clean() pads or cuts it.
            ListTag f = t.m_128437_("focuses", 6);
            m.focuses = new double[f.size()];
            for (int i = 0; i < f.size(); i++) m.focuses[i] = f.m_128772_(i);
        }
        CompoundTag moves = t.m_128469_("moves");
        for (String s : SLOTS) {
            // Only SLOTS keys are read back; other keys in the tag are ignored.
            if (moves.m_128441_(s)) m.moves.put(s, moves.m_128461_(s));
        }
        m.art = t.m_128461_("art");
        m.skin = t.m_128441_("skin") ? t.m_128451_("skin") : -1;
        m.owner = t.m_128403_("owner") ? t.m_128342_("owner") : null;
        m.ownerName = t.m_128461_("ownerName");
        return m;
    }

    /** One line for the maker's list. */
    public String line() {
        // A weapon with no colon shows whole, since indexOf gives -1. The 12 is SLOTS.length.
        return name + " - tier " + tier + " " + personality().label()
                + ", " + weapon.substring(weapon.indexOf(':') + 1) + ", " + moves.size() + " of 12 moves made";
    }

    /** Every catalogued attack whose kinds fit a slot. */
    public static List<String> fitting(int slot) {
        List<String> out = new ArrayList<>();
        for (Census.Entry e : Census.catalogue().attacks()) {
            // An attack fits when its kinds string contains the slot's kind letter, so slot 5
            // (dash) needs 'D'.
            if (e.kinds().indexOf(SLOT_KIND[slot]) >= 0) out.add(e.id());
        }
        return out;
    }
}
