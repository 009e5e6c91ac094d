package com.welneto.invader;

import com.welneto.BksInvaders;
import com.welneto.colosseum.ColosseumOptions;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Who an invader is: a name and a title, a tier, a weapon, and a personality.
 */
public final class InvaderIdentity {

    private InvaderIdentity() {}

    /** A full roll, dressed onto {@code invader} together: name, tier, weapon and personality. */
    public static void dress(InvaderEntity invader, RandomSource rand) {
        // Order matters: the weapon is rolled for the tier and the personality for both. Each roll
        // draws from rand, so reordering changes what a given seed produces.
        InvaderIdentity.Name who = rollName(rand);
        int tier = rollTier(rand);
        ItemStack weapon = Arms.rollWeapon(rand, tier);
        Personality personality = rollPersonality(rand, weapon, tier);
        invader.dressAs(personality, weapon, who.name(), who.title(), rand);
        invader.adaptRandomStyleToEquipment(weapon, rand);
    }

    /** A name and an honorific. */
    public record Name(String name, String title) {}

    public static Name rollName(RandomSource rand) {
        return new Name("", "");
    }

    /** A configured character: name, weapon class (null when not a known class) and gender. */
    public record Character(String name, @Nullable String weaponClass, boolean female) {}

    /** All characters from the configured name list, lines as {@code name|class|gender}. */
    public static java.util.List<Character> characters() {
        java.util.List<Character> out = new java.util.ArrayList<>();
        for (String line : InvaderConfig.NAMES.get()) {
            // Limit -1 keeps trailing empty fields, so "Ana||f" gives three parts, and p[0] always
            // exists. The config is read again on every call.
            String[] p = line.split("[|]", -1);
            String name = p[0].trim();
            // names reserved by the Bandit King are not rollable
            if (name.isEmpty() || BanditKing.reservedName(name)) continue;
            String cls = p.length > 1 ? p[1].trim() : "";
            boolean known = false;
            // The class must equal a colosseum class exactly, case included; anything else is
            // stored as null.
            for (String c : ColosseumOptions.CLASSES) {
                known |= c.equals(cls);
            }
            // p[2] is the gender for titles (m/f)
            boolean female = p.length > 2 && p[2].trim().equalsIgnoreCase("f");
            out.add(new Character(name, known ? cls : null, female));
        }
        return out;
    }

    /** A random character fitting {@code weaponClass}, or any character when none fits. */
    public static Character character(RandomSource rand, @Nullable String weaponClass) {
        List<Character> all = characters();
        if (all.isEmpty()) {
            return new Character("Invader", null, false);
        }
        List<Character> mine = new ArrayList<>();
        for (Character c : all) {
            // A character with no class fits every weapon, and a null weaponClass accepts
            // everyone.
            if (weaponClass != null && c.weaponClass() != null && !c.weaponClass().equals(weaponClass)) {
                continue;
            }
            mine.add(c);
        }
        // When nobody fits, any character may be drawn.
        List<Character> pick = mine.isEmpty() ? all : mine;
        return pick.get(rand.m_188503_(pick.size()));
    }

    /** The tier-titled name: Lord/Lady from tier 9, Ser from tier 6 in heavy or ultra armour. */
    public static String titled(Character c, int tier, Arms.Armour armour) {
        String n = c.name();
        // From tier 9 the title ignores armour. Worked: tier 7 in heavy armour gives "Ser Ana";
        // tier 7 in medium gives "Ana".
        if (tier >= 9) return (c.female() ? "Lady " : "Lord ") + n;
        if (tier >= 6 && (armour == Arms.Armour.HEAVY || armour == Arms.Armour.ULTRA)) return "Ser " + n;
        return n;
    }

    /** A tier within the configured range ({@link InvaderConfig#TIER_MIN}, {@link InvaderConfig#TIER_MAX}). */
    public static int rollTier(RandomSource rand) {
        int lo = InvaderConfig.TIER_MIN.get();
        // A max below min collapses to min, so the range is never empty. Worked: 3..5 draws 3 +
        // nextInt(3); min 5 with max 2 always gives 5.
        int hi = Math.max(lo, InvaderConfig.TIER_MAX.get());
        return lo + rand.m_188503_(hi - lo + 1);
    }

    public static Personality rollPersonality(RandomSource rand) {
        return rollPersonality(rand, ItemStack.f_41583_, rollTier(rand));
    }

    /** A personality for {@code tier} matched to {@code weapon}: one archetype, sometimes blended with a second. */
    public static Personality rollPersonality(RandomSource rand, ItemStack weapon, int tier) {
        List<Personality.Share> tune = new ArrayList<>();
        Archetype primary = WeaponStylePreferences.choose(rand, weapon, tier);
        // The primary weight falls in [1, 2) and a second in [0.5, 1.5), so the second can
        // outweigh the primary.
        tune.add(new Personality.Share(primary, 1.0 + rand.m_188500_()));
        if (rand.m_188500_() < InvaderConfig.MERGE_CHANCE.get()) {
            Archetype second = WeaponStylePreferences.choose(rand, weapon, tier);
            // Drawing the same archetype twice drops the blend, so blends happen less often than
            // MERGE_CHANCE.
            if (second != primary) {
                tune.add(new Personality.Share(second, 0.5 + rand.m_188500_()));
            }
        }
        return new Personality(tune, new Tier(tier));
    }

    /** A weapon (see {@link Arms}). */
    public static ItemStack rollWeapon(RandomSource rand) {
        return Arms.rollWeapon(rand);
    }

    /**
     * An archetype by the configured {@link InvaderConfig#ARCHETYPE_WEIGHTS weights}.
     * Unknown names are logged and ignored; with no usable weights this is the duelist.
     */
    public static Archetype rollArchetype(RandomSource rand) {
        List<Share> weighted = new ArrayList<>();
        int total = 0;
        for (String line : InvaderConfig.ARCHETYPE_WEIGHTS.get()) {
            String[] parts = line.trim().split("\\s+");
            // A blank line trims to "", and its split yields one empty token.
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            if (!Archetype.exists(parts[0])) {
                BksInvaders.LOGGER.warn("'{}' is not an invader archetype; ignoring that line.", parts[0]);
                continue;
            }
            int weight = 1;
            if (parts.length > 1) {
                try {
                    // Negative weights clamp to 0 and the line drops out below; a malformed weight
                    // stays 1.
                    weight = Math.max(0, Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                    // a malformed weight reads as 1, above
                }
            }
            if (weight > 0) {
                weighted.add(new Share(Archetype.byId(parts[0]), weight));
                total += weight;
            }
        }
        if (total <= 0) {
            return Archetype.DUELIST;
        }
        // Cumulative pick. Worked: duelist 3 and brawler 1 give a total of 4; rolls 0–2 give
        // duelist, 3 gives brawler.
        int roll = rand.m_188503_(total);
        for (Share s : weighted) {
            roll -= s.weight();
            if (roll < 0) {
                return s.archetype();
            }
        }
        return Archetype.DUELIST;
    }

    private record Share(Archetype archetype, int weight) {}
}
