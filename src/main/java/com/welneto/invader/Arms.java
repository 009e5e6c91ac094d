package com.welneto.invader;

import com.welneto.colosseum.ColosseumOptions;
import com.welneto.compat.SomberArts;
import com.welneto.compat.WeaponPool;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.pvp.ArtPattern;
import com.welneto.pvp.ArtPolicy;
import com.welneto.pvp.NpcArts;
import com.welneto.pvp.WeaponFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What an invader carries: the grip it favours, the off hand it brings with that grip, the
 * armour and look it wears, the weapon it swings and the art it may use — each rolled from the
 * server config.
 */
public final class Arms {

    private Arms() {}

    /**
     * Grip: two-handed, one-handed, sword-and-shield, or powerstance (the same weapon in both hands).
     */
    public enum Hold {
        TWO_HAND, ONE_HAND, SHIELD, POWERSTANCE;
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public String label() {
            return switch (this) {
                case TWO_HAND -> "two-handed";
                case ONE_HAND -> "one-handed";
                case SHIELD -> "with a shield";
                case POWERSTANCE -> "powerstance";
            };
        }
        /** Lenient lookup by id, or {@code null}. Accepts short aliases. */
        public static @Nullable Hold byName(@Nullable String name) {
            if (name == null || name.isBlank()) return null;
            // "Two-Hand" and "two hand" both become "two_hand".
            String n = name.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (Hold h : values()) if (h.id().equals(n)) return h;
            return switch (n) {
                case "2h", "twohanded", "two_handed" -> TWO_HAND;
                case "1h", "onehanded", "one_handed" -> ONE_HAND;
                case "1h_shield", "sword_and_board", "one_hand_shield" -> SHIELD;
                case "ps", "dual" -> POWERSTANCE;
                default -> null;
            };
        }
    }

    /**
     * Armour slot: poise headroom, a damage bonus, and extra health.
     */
    public enum Armour {
        LIGHT(60, 0.20, 0, 0),
        MEDIUM(80, 0.0, 0, 0),
        HEAVY(100, 0.0, 20, 40),
        ULTRA(120, 0.0, 40, 60);
        public final double poise;
        public final double damageBonus;
        private final int health;
        /** The health bonus from tier 7 on. */
        private final int healthHigh;
        Armour(double poise, double damageBonus, int health, int healthHigh) {
            this.poise = poise; this.damageBonus = damageBonus; this.health = health;
            this.healthHigh = healthHigh;
        }
        /**
         * Extra health this armour grants at the given tier; the higher bonus applies from tier 7.
         */
        public int healthBonus(int tier) {
            // Example: HEAVY gives 20 at tier 6 and 40 at tier 7.
            return tier >= 7 ? healthHigh : health;
        }
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public static @Nullable Armour byName(@Nullable String name) {
            if (name == null || name.isBlank()) return null;
            String n = name.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (Armour a : values()) if (a.id().equals(n)) return a;
            // Aliases for ULTRA.
            return n.equals("very_heavy") || n.equals("ultra_heavy") ? ULTRA : null;
        }
    }

    /**
     * Roll a hold from the configured grip weights; with no positive weight the spawn holds
     * things two-handed.
     */
    public static Hold rollHold(RandomSource random, Personality mind) {
        // Weights are summed per hold, so a hold named on two lines gets both weights.
        double[] w = new double[Hold.values().length];
        for (String line : InvaderConfig.currentGrips(InvaderConfig.GRIPS.get())) {
            String[] p = line.trim().split("\\s+");
            Hold h = p.length > 0 ? Hold.byName(p[0]) : null;
            // A line whose hold name isn't recognised is skipped. A missing or unparseable weight
            // counts as 1.
            if (h != null) w[h.ordinal()] += p.length > 1 ? parse(p[1], 1.0) : 1.0;
        }
        // Negative sums count as zero here and in the walk below, so they never shift the other
        // holds' odds.
        double total = 0; for (double x : w) total += Math.max(0, x);
        if (total <= 0) return Hold.TWO_HAND;
        // Example: weights 2, 1, 1, 0 give a total of 4. A pick of 2.5 passes TWO_HAND (0.5 left)
        // and lands on ONE_HAND (-0.5).
        double pick = random.m_188500_() * total;
        for (Hold h : Hold.values()) {
            pick -= Math.max(0, w[h.ordinal()]);
            if (pick <= 0) return h;
        }
        // Reached only if rounding leaves the pick above zero after every weight is subtracted.
        return Hold.TWO_HAND;
    }

    /**
     * The off hand for a hold:
     * <ul>
     *   <li>{@link Hold#SHIELD} carries a shield;</li>
     *   <li>{@link Hold#POWERSTANCE} carries a copy of the main-hand weapon;</li>
     *   <li>{@link Hold#ONE_HAND} carries the configured off-hand item, with one item swapped for a
     *       fixed substitute;</li>
     *   <li>{@link Hold#TWO_HAND} leaves the off hand empty.</li>
     * </ul>
     */
    public static ItemStack offhandFor(Hold hold, ItemStack main) {
        return switch (hold) {
            case SHIELD -> new ItemStack(Items.f_42740_);
            // A separate stack, so changing one hand's stack never touches the other's.
            case POWERSTANCE -> main.m_41777_();
            case ONE_HAND -> {
                ItemStack off = InvaderEntity.weaponNamed(InvaderConfig.ONE_HAND_OFFHAND.get());
                // Only that one configured item is swapped. Any other configured item is carried
                // as returned.
                yield off.m_150930_(Items.f_42383_) ? new ItemStack(Items.f_42000_) : off;
            }
            case TWO_HAND -> ItemStack.f_41583_;
        };
    }

    /**
     * Armour slot from character: the archetype with the greatest profile share (ties go to the first
     * listed) looks up its slot in the armour config. Medium when nothing matches.
     */
    public static Armour armourFor(Personality mind) {
        Personality.Share top = null;
        for (Personality.Share s : mind.shares)
            if (top == null || s.weight() > top.weight()) top = s;
        // An empty profile has no archetype to look up.
        if (top == null) return Armour.MEDIUM;
        for (String line : InvaderConfig.ARMOUR.get()) {
            String[] p = line.trim().split("\\s+");
            // Only the first line naming the archetype counts; later lines for it are ignored.
            if (p.length < 2 || !p[0].equalsIgnoreCase(top.archetype().id())) continue;
            Armour a = Armour.byName(p[1]);
            // An unreadable slot name on the matching line gives MEDIUM; later lines are not
            // tried.
            return a != null ? a : Armour.MEDIUM;
        }
        return Armour.MEDIUM;
    }

    /**
     * Roll a weapon by class, apply the tier's loadout, and mark it as randomly rolled.
     */
    public static ItemStack rollWeapon(RandomSource random, int tier) {
        return GearComponents.markRandom(GearLoadouts.forTier(rollWeapon(random), tier, random));
    }

    /** Roll a weapon class from the configured class odds, then an item from that class's roster. */
    public static ItemStack rollWeapon(RandomSource random) {
        List<String> classes = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (String line : InvaderConfig.currentWeaponClasses(InvaderConfig.WEAPON_CLASSES.get())) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 0 || p[0].isEmpty()) continue;
            double w = p.length > 1 ? parse(p[1], 1.0) : 1.0;   // a bare class name gets weight 1
            // Zero or negative weights drop the class entirely. Names are lowercased before
            // lookup.
            if (w > 0) { classes.add(p[0].toLowerCase(Locale.ROOT)); weights.add(w); total += w; }
        }
        // The last class is the default, so a rounding leftover lands there. With no classes the
        // total is 0, the loop below never runs and "straight_sword" is kept.
        String cls = classes.isEmpty() ? "straight_sword" : classes.get(classes.size() - 1);
        double pick = random.m_188500_() * total;
        for (int i = 0; i < classes.size(); i++) {
            pick -= weights.get(i);
            if (pick <= 0) { cls = classes.get(i); break; }
        }
        // Fall back to the configured roster, then to the family's default weapon.
        List<String> items = WeaponPool.active() ? WeaponPool.items(cls, false) : itemsOf(cls);
        // With the pool active, itemsOf asks the pool again with null as the second argument
        // instead of reading the config.
        if (items.isEmpty() && WeaponPool.active()) items = itemsOf(cls);
        if (items.isEmpty()) return InvaderEntity.weaponNamed(WeaponFamily.byName(cls).eggWeapon);
        return InvaderEntity.weaponNamed(pickClassWeapon(cls, items, random));
    }

    /**
     * Pick an item from a class's roster, biased toward the class's signature weapon.
     * Spears give the pike a 70% weight; every other class stays uniform.
     */
    public static String pickClassWeapon(String family, List<String> items, RandomSource random) {
        if (items.isEmpty()) throw new IllegalArgumentException("Empty weapon pool");
        if ("spear".equals(family) && items.size() > 1) {
            // The namespaced id is tried first, then the bare one.
            int pike = items.indexOf("er_animations:pike");
            if (pike < 0) pike = items.indexOf("pike");
            if (pike >= 0) {
                // Seven draws of ten, so 70% for the pike.
                if (random.m_188503_(10) < 7) return items.get(pike);
                int other = random.m_188503_(items.size() - 1);
                // The remaining 30% is spread evenly over the others by drawing from size-1 and
                // skipping the pike's index. Example: with 4 items and the pike at 1, draws 0, 1,
                // 2 map to items 0, 2, 3.
                return items.get(other >= pike ? other + 1 : other);
            }
        }
        // Non-spear classes, single-item spear rosters and spear rosters without a pike pick
        // uniformly.
        return items.get(random.m_188503_(items.size()));
    }

    /** Roll one armour set ({@code {helm, chest, legs, boots}}, empty = bare) for the given slot. */
    public static ItemStack[] armourLook(RandomSource random, Armour armour) {
        List<String[]> ours = new ArrayList<>(), vanilla = new ArrayList<>();
        List<? extends String> configuredPool = InvaderConfig.currentArmourLooks(InvaderConfig.ARMOUR_LOOKS.get());
        // A list still equal to the legacy defaults is read as the current defaults.
        if (configuredPool.equals(InvaderConfig.LEGACY_ARMOUR_LOOKS)) configuredPool = InvaderConfig.DEFAULT_ARMOUR_LOOKS;
        for (String line : configuredPool) {
            // Only spaces separate looks; a tab stays inside a token.
            String[] p = line.trim().split(" +");
            if (p.length < 2 || !p[0].equalsIgnoreCase(armour.id())) continue;
            for (int i = 1; i < p.length; i++) {
                // each look is {set}, then optional {-piece} entries to leave off, then an optional
                // {+helm} that replaces the set's head piece.
                String[] plus = p[i].split("[+]");
                String[] minus = plus[0].split("-");
                // Example: "iron-boots+knight" gives plus = [iron-boots, knight], minus = [iron,
                // boots] and bits = [iron, boots, +knight]. Any text after a second '+' is
                // dropped.
                String[] bits = plus.length > 1 ? Arrays.copyOf(minus, minus.length + 1) : minus;
                if (plus.length > 1) bits[bits.length - 1] = "+" + plus[1];
                String set = bits[0];
                // A set with a look of this mod's own uses that look's items; other sets need a
                // registered chestplate or helmet.
                String look = Looks.lookOf(set);
                // The mod's own looks are accepted without checking that the set's items are
                // registered.
                if (look != null) { bits[0] = "bks_invaders:look_" + look; ours.add(bits); }
                else if (InvaderEntity.itemNamed(set + "_chestplate") != null
                        || InvaderEntity.itemNamed(set + "_helmet") != null)
                    (set.startsWith("minecraft:") ? vanilla : ours).add(bits);
            }
        }
        // Sets in the minecraft namespace are used only when no other look qualifies.
        List<String[]> pool = ours.isEmpty() ? vanilla : ours;
        // Four empty stacks; returned as they are when no look qualifies.
        ItemStack[] out = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
        if (pool.isEmpty()) return out;
        String[] pick = pool.get(ArmourSpawnRates.index(random, pool));
        // Leave-off entries must name the piece exactly, as in "-boots".
        Set<String> off = new HashSet<>(Arrays.asList(pick).subList(1, pick.length));
        String helm = null;
        // A +helm not listed in Looks.HELMS is ignored, and the set keeps its own helmet.
        for (String p : off) if (p.startsWith("+") && Looks.HELMS.contains(p.substring(1))) helm = p.substring(1);
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        for (int i = 0; i < pieces.length; i++) {
            // a `+helm` set gets its head piece below instead of the set's own helmet.
            if (off.contains(pieces[i]) || (i == 0 && helm != null)) continue;   // this piece went bare
            // Item ids are the set plus the piece, e.g. "minecraft:iron" + "_helmet". An
            // unregistered piece leaves that slot bare.
            Item item = InvaderEntity.itemNamed(pick[0] + "_" + pieces[i]);
            if (item != null) out[i] = new ItemStack(item);
        }
        if (helm != null) {
            Item item = InvaderEntity.itemNamed("bks_invaders:" + Looks.itemId(helm, "helmet"));
            // If the replacement helmet isn't registered, the head stays bare, because the set's
            // helmet was already skipped.
            if (item != null) out[0] = new ItemStack(item);
        }
        return out;
    }

    /**
     * Pick a combat art for the invader's weapon, or {@code ""} for none.
     */
    public static String rollArt(RandomSource random, ItemStack weapon, int tier) {
        // An art tied to the weapon wins regardless of tier or share.
        if (SomberArts.ownsArt(weapon)) return SomberArts.entry(weapon);
        // The invader art share.
        if (tier < 3 || random.m_188500_() >= InvaderConfig.ART_SHARE.get()) return "";
        // Arts configured for this weapon class, then the allowed arts of the shared policy.
        String cls = classId(weapon);
        List<String> pool = new ArrayList<>();
        for (String line : InvaderConfig.INVADER_ARTS.get()) {
            String[] p = line.split("[|]");
            // A weapon with no class skips every config line, but policy arts below can still
            // enter the pool.
            if (p.length < 2 || cls == null) continue;
            boolean fits = false;
            for (String c : p[0].trim().split("\\s+")) fits |= c.equals(cls);
            String clip = p[1].trim();
            if (fits && ArtPattern.of(clip) != ArtPattern.EXCLUDED && artInstalled(clip)) pool.add(clip);
        }
        // Policy arts are checked for fit here; config arts are filtered for fit below.
        for (ArtPolicy.Art art : ArtPolicy.current().all()) {
            String entry = art.entry();
            if (art.rule().allowed() && !pool.contains(entry) && artInstalled(entry)
                    && NpcArts.fits(entry, weapon)) pool.add(entry);
        }
        // Drop any art that doesn't fit the weapon.
        pool.removeIf(clip -> !NpcArts.fits(clip, weapon));
        // Each clip is mapped to the policy's entry, and repeats are dropped in first-seen order,
        // so an art listed under two names is drawn once.
        pool = new ArrayList<>(new LinkedHashSet<>(pool.stream().map(ArtPolicy.current()::entry).toList()));
        return pool.isEmpty() ? "" : pool.get(random.m_188503_(pool.size()));
    }

    /** True if the art's animation is installed on this server. */
    public static boolean artInstalled(String clip) {
        return NpcArts.installed(clip);
    }

    /** Windup-hold / active duration (ticks) for an art, from config; 14 and 5 by default. */
    public static double[] artTiming(String clip) {
        for (String line : InvaderConfig.INVADER_ARTS.get()) {
            String[] p = line.split("[|]");
            // Lines need at least four fields. A line with bad numbers is skipped, and later lines
            // for the same clip are still tried.
            if (p.length >= 4 && p[1].trim().equals(clip))
                try { return new double[]{Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim())}; }
                catch (NumberFormatException ignored) {}
        }
        return new double[]{14, 5};
    }

    /** The combat class of an equipped weapon, matched back to the roster. */
    public static @Nullable String classId(ItemStack weapon) {
        if (WeaponPool.active()) {
            WeaponPool.Entry entry = WeaponPool.get(weapon);
            // The pool's family takes precedence over the config rosters.
            if (entry != null) return entry.family();
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_());
        if (key == null) return null;
        // er_animations items are matched by bare path; other namespaces by full id.
        String bare = key.m_135827_().equals("er_animations") ? key.m_135815_() : key.toString();
        if (key.m_135827_().equals("er_animations")) {
            String legendary = GearLoadouts.legendaryClass(bare);
            if (legendary != null) return legendary;
            // Variant names are reduced to their base name before the roster search.
            bare = GearLoadouts.baseName(bare);
        }
        // The first class in CLASSES order whose roster lists the item wins. If none lists it, the
        // result is null.
        for (String cls : ColosseumOptions.CLASSES)
            for (String item : itemsOf(cls))
                if (item.equals(bare) || item.equals(key.toString())
                        || (key.m_135827_().equals("er_animations") && item.equals(key.m_135815_())))
                    return cls;
        return null;
    }

    /** The weapons configured for a combat class (every line naming it), left-to-right. */
    public static List<String> itemsOf(String cls) {
        // With the pool active, CLASS_WEAPONS is never read.
        if (WeaponPool.active()) return WeaponPool.items(cls, null);
        List<String> out = new ArrayList<>();
        for (String line : InvaderConfig.CLASS_WEAPONS.get()) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 2 || !p[0].equalsIgnoreCase(cls)) continue;
            // Lines for the same class are merged. Duplicates are kept, so a repeated item is
            // picked more often.
            for (int i = 1; i < p.length; i++) out.add(p[i]);
        }
        return out;
    }

    /** Health at a tier from the configured table, clamped to its ends; 60 when the table is empty. */
    public static double health(int tier) {
        List<? extends Number> table = InvaderConfig.HEALTH_BY_TIER.get();
        if (table.isEmpty()) return 60;
        // Example: with 10 entries, tier 1 reads entry 0, tier 0 also reads entry 0, and tier 12
        // reads entry 9.
        int i = Math.max(0, Math.min(table.size() - 1, tier - 1));
        return table.get(i).doubleValue();
    }

    /**
     * Flat damage bonus from the invader's <b>tier</b>: the configured amount for each tier above 1.
     */
    public static double tierDamageBonus(int tier) {
        // Tier 1 or below gives 0. With 2 per tier, tier 5 gives 8.
        return InvaderConfig.DAMAGE_PER_TIER.get() * Math.max(0, tier - 1);
    }

    private static double parse(String s, double fallback) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return fallback; }
    }
}
