package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * A fighter's moveset, read from the held weapon's combo and assembled clips. Every
 * clip is wrapped in an {@link AttackProfile}, so contact windows and reach come
 * from the clip being read.
 */
public final class Kit {

    /**
     * Two kits share a cache entry only when item, grip and moves key all match. The stack's other
     * data plays no part. The default kit uses an empty moves key, and the power-stance one-hand
     * alternative uses "dual_alternative" under ONE_HAND.
     */
    private record Key(Item item, Grip grip, String moves) {
    }

    /** Kits cached per item, grip and made-move key. */
    private static final Map<Key, Kit> CACHE = new ConcurrentHashMap<>();

    /** When set, newly read kits are not logged at info level. */
    public static volatile boolean quiet;

    public final WeaponFamily family;
    public final Grip grip;
    /** The light combo, indexed by the combo counter. */
    public final List<Move> lights;
    @Nullable public final Move dash, jump, crouch, heavy, heavySecond, runHeavy, airHeavy;
    /** HEAVY charge bounds, in ticks. */
    public final int minCharge, maxCharge;
    public final List<Move> all;
    /** The light with the earliest contact among the grounded moves. */
    public final Move fastest;
    /** The longest reach among grounded moves other than the dash and running heavy. */
    public final float longestReach;

    /**
     * The lights list must not be empty, because the first light seeds the fastest-light search
     * and light() wraps by its size.
     */
    private Kit(WeaponFamily family, Grip grip, List<Move> lights, @Nullable Move dash, @Nullable Move jump,
            @Nullable Move crouch, @Nullable Move heavy, @Nullable Move heavySecond,
            @Nullable Move runHeavy, @Nullable Move airHeavy, int minCharge, int maxCharge) {
        this.family = family;
        this.grip = grip;
        this.lights = List.copyOf(lights);
        this.dash = dash;
        this.jump = jump;
        this.crouch = crouch;
        this.heavy = heavy;
        this.heavySecond = heavySecond;
        this.runHeavy = runHeavy;
        this.airHeavy = airHeavy;
        this.minCharge = minCharge;
        this.maxCharge = maxCharge;
        List<Move> everything = new ArrayList<>(lights);
        for (Move m : new Move[]{dash, jump, crouch, heavy, heavySecond, runHeavy, airHeavy}) {
            if (m != null) {
                everything.add(m);
                if (m.role.airborne()) {
                    // Each airborne role marks its profile as an air attack here, once per kit
                    // built around it.
                    m.profile.markAirAttack();
                }
            }
        }
        this.all = Collections.unmodifiableList(everything);
        // Airborne moves, the dash and the running heavy are left out of both the
        // fastest light and the longest reach.
        Move quick = lights.get(0);
        float reach = 0;
        for (Move m : everything) {
            if (m.role.airborne() || m.role == Move.Role.DASH || m.role == Move.Role.RUN_HEAVY) {
                continue;
            }
            if (m.profile.contactStart < quick.profile.contactStart && m.role == Move.Role.LIGHT) {
                quick = m;
            }
            // Reach starts at 0, so a negative reach never lowers it.
            reach = Math.max(reach, m.profile.reach);
        }
        this.fastest = quick;
        this.longestReach = reach;
    }

    /**
     * An off-hand light for a one-handed wielder holding an er_animations straight
     * sword or katana in the off hand, of a different class than the main hand;
     * null otherwise.
     */
    @Nullable
    public static Move left(LivingEntityPatch<?> patch, int index) {
        // Only a one-handed grip gets an off-hand light. Power stance and two-handed grips return
        // null.
        if (Grip.of(patch) != Grip.ONE_HAND) {
            return null;
        }
        ItemStack main = ((LivingEntity) patch.getOriginal()).m_21205_();
        ItemStack off = ((LivingEntity) patch.getOriginal()).m_21206_();
        // Both hands must hold items from the er_animations namespace.
        if (!BuiltInRegistries.f_257033_.m_7981_(main.m_41720_()).m_135827_().equals("er_animations")
                || !BuiltInRegistries.f_257033_.m_7981_(off.m_41720_()).m_135827_().equals("er_animations")) {
            return null;
        }
        String family = Arms.classId(off);
        String folder = "straight_sword".equals(family)
                ? "sword" : "katana".equals(family) ? "katana" : null;
        // Holding the same class in both hands gives no off-hand light.
        if (folder == null || Objects.equals(Arms.classId(main), family)) {
            return null;
        }
        // The sword folder has three left-hand clips and the katana folder five. The index wraps,
        // so a sword at index 4 plays auto2 as move index 1, and index -1 plays auto3.
        int size = folder.equals("sword") ? 3 : 5;
        AnimationManager.AnimationAccessor<? extends AttackAnimation> clip = attackNamed(
                "er_animations:biped/" + folder + "/lefthand/biped_" + folder + "_onehanded_auto"
                        + (Math.floorMod(index, size) + 1));
        // The poise window comes from the off-hand stack and is never the two-handed one.
        return move(Move.Role.LIGHT, Math.floorMod(index, size), clip, patch,
                PoiseBridge.windowFor(off, false), null, 1f);
    }

    /** The light at a (possibly out-of-range) counter value. */
    public Move light(int counter) {
        // Negative counters wrap too: with 4 lights, counter -1 gives light 3 and counter 5 gives
        // light 1.
        return lights.get(Math.floorMod(counter, lights.size()));
    }

    /**
     * The combo counter after a move: a light advances to the next light, anything
     * else goes back to 0, and a clip's declared entry overrides either.
     */
    public int counterAfter(Move move, int before) {
        // With 4 lights, light index 3 wraps to 0.
        int counter = move.role == Move.Role.LIGHT ? (move.index + 1) % lights.size() : 0;
        switch (move.entry) {
            case AUTO1 -> counter = 0;
            // With a single light the min gives 0, so the counter stays in range.
            case AUTO2 -> counter = Math.min(1, lights.size() - 1);
            // Power stance restarts the chain at the first light. Other grips enter at the second
            // light.
            case BY_STANCE -> counter = grip == Grip.POWERSTANCE ? 0 : Math.min(1, lights.size() - 1);
            default -> {
            }
        }
        return counter;
    }

    /** The lead, in seconds, of a charge held for the given ticks: the hold plus a tenth of a second. */
    public static float chargeLead(int chargeTicks) {
        // Each tick adds 0.05 s, so a 10-tick hold gives 0.10 + 0.5 = 0.6 s.
        return 0.10F + chargeTicks * 0.05F;
    }

    /** The damage multiplier of a heavy released after the given charge ticks. */
    public static float chargeMultiplier(int chargeTicks) {
        // The 16-tick tier matches the charged-clip threshold in chargedVariant and the default
        // maxCharge. Anything under 8 ticks, including negative, gets 1.25.
        if (chargeTicks >= 16) {
            return 1.75F;
        }
        if (chargeTicks >= 12) {
            return 1.55F;
        }
        if (chargeTicks >= 8) {
            return 1.4F;
        }
        return 1.25F;
    }

    public static Kit of(LivingEntityPatch<?> patch) {
        ItemStack stack = ((LivingEntity) patch.getOriginal()).m_21205_();
        Grip grip = Grip.of(patch);
        // A made invader's own moves join the item and grip in the key.
        InvaderEntity made = patch.getOriginal() instanceof InvaderEntity inv
                && !inv.movesKey().isEmpty() ? inv : null;
        Key key = new Key(stack.m_41720_(), grip, made == null ? "" : made.movesKey());
        Kit cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Kit built;
        if (made == null) {
            built = build(patch, stack, grip);
        } else {
            // The default kit, keyed without moves, fills every slot the made one leaves out.
            Key own = new Key(stack.m_41720_(), grip, "");
            // The base kit is cached under its own key, so later plain wielders of this item and
            // grip reuse it.
            Kit base = CACHE.get(own);
            if (base == null) {
                base = build(patch, stack, grip);
                CACHE.put(own, base);
            }
            built = made(base, patch, stack, grip, made.moves());
        }
        CACHE.put(key, built);
        // The info line only appears on a fresh build, because cache hits have already returned.
        if (!quiet) {
            BksInvaders.LOGGER.info("[invaders] read the {} kit of {} ({}): {} lights{}{}{}{}",
                    grip, stack.m_41720_(), built.family, built.lights.size(),
                    built.crouch != null ? ", crouch" : "", built.heavy != null ? ", heavy" : "",
                    built.runHeavy != null ? ", running heavy" : "",
                    built.airHeavy != null ? ", jumping heavy" : "");
        }
        // The per-move debug lines are written regardless of quiet.
        for (Move m : built.all) {
            BksInvaders.LOGGER.debug("[invaders]   {}", m);
        }
        return built;
    }

    /**
     * For a power-stance wielder, a kit built from the one-handed combo; null for
     * any other grip or when that combo has fewer than three clips.
     */
    @Nullable
    public static Kit oneHandAlternative(LivingEntityPatch<?> patch) {
        // This call builds and caches the main kit if it is missing, even when the result below is
        // null.
        Kit base = of(patch);
        if (base.grip != Grip.POWERSTANCE) {
            return null;
        }
        ItemStack stack = ((LivingEntity) patch.getOriginal()).m_21205_();
        Key key = new Key(stack.m_41720_(), Grip.ONE_HAND, "dual_alternative");
        Kit found = CACHE.get(key);
        if (found != null) {
            return found;
        }
        List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo = WeaponKit.oneHandCombo(patch);
        // A short combo is not cached, so it is read again on every call.
        if (combo.size() < 3) {
            return null;
        }
        // With three or more clips, the last two become dash and jump, which leaves at least one
        // light.
        Kit built = build(patch, stack, Grip.ONE_HAND, combo);
        CACHE.put(key, built);
        return built;
    }

    /**
     * The assembled charged or uncharged clip for a charged move at the given
     * charge; the original move when there is none or it cannot be read.
     */
    static Move chargedVariant(LivingEntityPatch<?> patch, Grip grip, Move original, int charge) {
        // Null passes through as null. Roles that are not charged come back unchanged.
        if (original == null || !original.role.charged()) {
            return original;
        }
        ItemStack stack = ((LivingEntity) patch.getOriginal()).m_21205_();
        AnimationManager.AnimationAccessor<? extends AttackAnimation> accessor =
                ErBridge.assembledAttack(patch, grip, "Heavy "
                        + (original.role == Move.Role.HEAVY_SECOND ? "2" : "1")
                        + (charge >= 16 ? " (Charged)" : " (Uncharged)"));
        // The same accessor as the original means nothing would change, so no rebuild is done.
        if (accessor == null || accessor == original.animation) {
            return original;
        }
        Move revised = move(original.role, original.index, accessor, patch,
                PoiseBridge.windowFor(stack, grip == Grip.TWO_HAND),
                original.charge, chargeMultiplier(charge));
        return revised == null ? original : revised;
    }

    /** Drops every cached kit. */
    public static void clear() {
        CACHE.clear();
    }

    private static Kit build(LivingEntityPatch<?> patch, ItemStack stack, Grip grip) {
        return build(patch, stack, grip, WeaponKit.comboOf(patch));
    }

    /** Assemble a kit around a combo: the weapon's own or the one-handed alternative. */
    private static Kit build(LivingEntityPatch<?> patch, ItemStack stack, Grip grip,
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> combo) {
        CapabilityItem capability = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        WeaponFamily family = WeaponFamily.of(stack, capability);
        PoiseBridge.Window window = PoiseBridge.windowFor(stack, grip == Grip.TWO_HAND);

        // The last two clips of the combo are the dash and jump attacks; the rest are lights.
        int size = combo.size();
        // For example, 5 clips give 3 lights, with clip 3 as the dash and clip 4 as the jump. 2
        // clips give 1 light and no dash or jump. The min below stops an empty combo from reading
        // index 0.
        int chainSize = Math.max(1, size - 2);
        List<Move> lights = new ArrayList<>();
        for (int i = 0; i < Math.min(chainSize, size); i++) {
            // The move index is the count of lights already kept, so a skipped clip leaves no gap.
            Move m = move(Move.Role.LIGHT, lights.size(), combo.get(i), patch, window, null, 1f);
            if (m != null) {
                lights.add(m);
            }
        }
        if (lights.isEmpty()) {
            // No usable combo clip: fall back to the basic auto attacks.
            List<AnimationManager.AnimationAccessor<? extends AttackAnimation>> basic =
                    CapabilityItem.getBasicAutoAttackMotion();
            for (int i = 0; i < basic.size(); i++) {
                Move m = move(Move.Role.LIGHT, i, basic.get(i), patch, window, null, 1f);
                if (m != null) {
                    lights.add(m);
                }
            }
        }
        Move dash = size >= 3 ? move(Move.Role.DASH, -1, combo.get(size - 2), patch, window, null, 1f) : null;
        Move jump = size >= 3 ? move(Move.Role.JUMP, -1, combo.get(size - 1), patch, window, null, 1.1f) : null;

        // Assembled stacks look up their "Crouch Attack" clip. Others use the crouch attack for
        // their family and grip.
        AnimationManager.AnimationAccessor<? extends AttackAnimation> crouchAnim =
                ErBridge.assembled(stack)
                        ? ErBridge.assembledAttack(patch, grip, "Crouch Attack")
                        : ErBridge.crouchAttack(family, grip);
        Move crouch = crouchAnim == null ? null :
                move(Move.Role.CROUCH, -1, crouchAnim, patch, window, null, 1f);

        Move heavy = null, heavySecond = null, runHeavy = null, airHeavy = null;
        // Defaults when no heavy clips are found.
        int minCharge = 3, maxCharge = 16;
        // Assembled heavies take precedence over the innate skill's heavy clips.
        ErBridge.HeavyClips clips = ErBridge.assembledHeavies(patch, grip,
                ErBridge.heavyClips(WeaponKit.innateSkillOf(patch, stack), grip));
        if (clips != null) {
            minCharge = clips.minChargeTicks();
            maxCharge = clips.maxChargeTicks();
            // The multiplier uses the minimum charge. For example, a minimum of 3 ticks gives 1.25
            // for the heavy and 1.25 × 1.1 = 1.375 for the second.
            heavy = move(Move.Role.HEAVY, -1, clips.attack(), patch, window, clips.charge(), chargeMultiplier(minCharge));
            heavySecond = move(Move.Role.HEAVY_SECOND, -1, clips.second(), patch, window, clips.secondCharge(), chargeMultiplier(minCharge) * 1.1f);
            runHeavy = clips.run() == null ? null
                    : move(Move.Role.RUN_HEAVY, -1, clips.run(), patch, window, null, 1.4f);
            airHeavy = clips.air() == null ? null
                    : move(Move.Role.AIR_HEAVY, -1, clips.air(), patch, window, null, 1.55f);
        }

        return new Kit(family, grip, lights, dash, jump, crouch, heavy, heavySecond, runHeavy, airHeavy,
                minCharge, maxCharge);
    }

    /** A made invader's kit: each picked slot replaces the base kit's move. */
    private static Kit made(Kit base, LivingEntityPatch<?> patch, ItemStack stack, Grip grip,
            Map<String, String> picks) {
        PoiseBridge.Window window = PoiseBridge.windowFor(stack, grip == Grip.TWO_HAND);

        List<Move> lights = new ArrayList<>();
        // Slots auto1 to auto5 are read in order. Each index is the count of lights already kept,
        // so picking only auto1 and auto3 yields indexes 0 and 1.
        for (int i = 0; i < 5; i++) {
            AnimationManager.AnimationAccessor<? extends AttackAnimation> acc = attackNamed(picks.get("auto" + (i + 1)));
            Move m = acc == null ? null : move(Move.Role.LIGHT, lights.size(), acc, patch, window, null, 1f);
            if (m != null) {
                lights.add(m);
            }
        }
        // When no light is picked, the base kit's whole light list is used.
        if (lights.isEmpty()) {
            lights = base.lights;
        }

        Move dash = picked(picks, "dash", Move.Role.DASH, base.dash, patch, window, null, 1f);
        Move jump = picked(picks, "jump", Move.Role.JUMP, base.jump, patch, window, null, 1.1f);
        Move crouch = picked(picks, "crouch", Move.Role.CROUCH, base.crouch, patch, window, null, 1f);
        // The charge clip comes from the picked heavy's census entry, else from the base heavy.
        Move heavy = picked(picks, "heavy", Move.Role.HEAVY, base.heavy, patch, window,
                chargeFor(picks.get("heavy"), base.heavy), chargeMultiplier(base.minCharge));
        Move heavySecond = picked(picks, "heavy2", Move.Role.HEAVY_SECOND, base.heavySecond, patch, window,
                chargeFor(picks.get("heavy2"), base.heavySecond != null ? base.heavySecond : base.heavy),
                chargeMultiplier(base.minCharge) * 1.1f);
        // The same move then sits in both fields, keeps its HEAVY_SECOND role and appears twice in
        // all.
        if (heavy == null && heavySecond != null) {
            heavy = heavySecond;
        }
        Move runHeavy = picked(picks, "run_heavy", Move.Role.RUN_HEAVY, base.runHeavy, patch, window, null, 1.4f);
        Move airHeavy = picked(picks, "air_heavy", Move.Role.AIR_HEAVY, base.airHeavy, patch, window, null, 1.55f);

        // Charge bounds always come from the base kit.
        Kit kit = new Kit(base.family, grip, lights, dash, jump, crouch, heavy, heavySecond,
                runHeavy, airHeavy, base.minCharge, base.maxCharge);
        if (!quiet) {
            // The twelve slots are five lights, dash, jump, crouch, heavy, heavy2, run_heavy and
            // air_heavy. picks.size() counts entries, whether or not they could be read.
            BksInvaders.LOGGER.info("[invaders] made kit on {} ({}): {} of 12 slots its own - {}",
                    stack.m_41720_(), grip, picks.size(), picks);
        }
        return kit;
    }

    /** One made slot, keeping the base move when the clip is missing or unreadable. */
    @Nullable
    private static Move picked(Map<String, String> picks, String slot, Move.Role role, @Nullable Move own,
            LivingEntityPatch<?> patch, PoiseBridge.Window window,
            @Nullable AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
            float damage) {
        // A slot missing from picks gives a null id, so the base move is kept.
        AnimationManager.AnimationAccessor<? extends AttackAnimation> acc = attackNamed(picks.get(slot));
        if (acc == null) {
            return own;
        }
        Move m = move(role, -1, acc, patch, window, charge, damage);
        return m == null ? own : m;
    }

    /** The charge clip for a made heavy, falling back to the base move's own. */
    @Nullable
    private static AnimationManager.AnimationAccessor<? extends StaticAnimation> chargeFor(
            @Nullable String heavy, @Nullable Move own) {
        String id = heavy == null ? null : Census.chargeOf(heavy);
        if (id != null) {
            try {
                AnimationManager.AnimationAccessor<? extends StaticAnimation> acc = AnimationManager.byKey(id);
                // A lookup that throws or resolves to nothing falls through to the base move's
                // charge clip.
                if (acc != null && acc.get() != null) {
                    return acc;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return own == null ? null : own.charge;
    }

    /** A made clip id looked up and validated to be an attack, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    private static AnimationManager.AnimationAccessor<? extends AttackAnimation> attackNamed(@Nullable String id) {
        if (id == null || id.isEmpty() || ClipGuard.bad(id)) {
            return null;
        }
        try {
            AnimationManager.AnimationAccessor<? extends StaticAnimation> acc = AnimationManager.byKey(id);
            // The unchecked cast rests on the instanceof check of the resolved clip. Clips that
            // are not attacks give null.
            return acc != null && acc.get() instanceof AttackAnimation
                    ? (AnimationManager.AnimationAccessor<? extends AttackAnimation>) acc : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds one move. Returns null on a null accessor, a flagged clip, a clip that fails to
     * resolve or a profile that cannot be read.
     */
    @Nullable
    private static Move move(Move.Role role, int index,
            @Nullable AnimationManager.AnimationAccessor<? extends AttackAnimation> accessor,
            LivingEntityPatch<?> patch, PoiseBridge.Window window,
            @Nullable AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
            float damage) {
        if (accessor == null) {
            return null;
        }
        // Clips flagged as bad are skipped.
        if (ClipGuard.bad(String.valueOf(accessor.registryName()))) {
            return null;
        }
        AttackAnimation animation;
        try {
            animation = accessor.get();
        } catch (RuntimeException e) {
            return null;
        }
        AttackProfile profile = AttackProfile.of(animation, patch);
        if (profile == null) {
            return null;
        }
        Move.Entry entry = entryOf(animation);
        // Moves other than lights keep RESET, which sends the counter back to 0.
        if (entry == Move.Entry.RESET && role == Move.Role.LIGHT) {
            // A light without a declared entry keeps chaining.
            entry = Move.Entry.CHAIN;
        }
        float haFrom = -1, haTo = -1;
        // The window is in seconds after the transition. For example, transition 0.1 s, delay 4
        // ticks and duration 6 ticks give 0.3 to 0.6 s. A value of -1 means no hyper armor.
        if (window.hyperArmor() && window.duration() > 0) {
            haFrom = profile.transition + window.delay() * 0.05f;
            haTo = profile.transition + (window.delay() + window.duration()) * 0.05f;
        }
        // Damage scales with the number of hit windows.
        return new Move(role, index, accessor, profile,
                entry, charge, haFrom, haTo, damage * Math.max(1, profile.open.length));
    }

    /** The combo entry a clip declares through its tick events; RESET when none matches. */
    private static Move.Entry entryOf(StaticAnimation animation) {
        // Markers are compared by identity, and the first matching event in list order wins. A
        // null marker never matches, because null bodies are skipped.
        Object auto2 = ErBridge.enterAtAuto2();
        Object auto1 = ErBridge.enterAtAuto1();
        Object stance = ErBridge.enterByStance();
        @SuppressWarnings({"rawtypes", "unchecked"})
        List<AnimationEvent<?, ?>> events = (List) animation.getProperty(
                AnimationProperty.StaticAnimationProperty.TICK_EVENTS).orElse(List.of());
        for (AnimationEvent<?, ?> event : events) {
            Object body = bodyOf(event);
            if (body == null) {
                continue;
            }
            if (body == auto2) {
                return Move.Entry.AUTO2;
            }
            if (body == auto1) {
                return Move.Entry.AUTO1;
            }
            if (body == stance) {
                return Move.Entry.BY_STANCE;
            }
        }
        return Move.Entry.RESET;
    }

    /**
     * The field is looked up lazily. Concurrent first calls may each look it up, which yields the
     * same field.
     */
    private static Field eventBody;

    @Nullable
    private static Object bodyOf(AnimationEvent<?, ?> event) {
        try {
            if (eventBody == null) {
                // This reads the private "event" field of AnimationEvent. Any failure gives null,
                // which counts as no marker.
                Field f = AnimationEvent.class.getDeclaredField("event");
                f.setAccessible(true);
                eventBody = f;
            }
            return eventBody.get(event);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
