/*
 * Resets a living entity to a fresh fighting state: vanilla and Epic Fight state are reset
 * directly, while other mods' trackers are reached by class name through call, clearMap or pool.
 * Each reflective step runs inside optional, so a failing or missing integration is logged once
 * and the rest of restore still runs. The static sets unavailable and warned persist across calls,
 * so a step found unusable is skipped on every later restore. Player-only steps run only for a
 * ServerPlayer.
 */
package com.welneto.colosseum;

import com.welneto.BksInvaders;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Best-effort reset of arena fighters' combat state.  Optional mod integrations are reached by reflection. */
public final class ArenaRecovery {
    /**
     * Keys of steps skipped from now on; warned allows at most one log line per key.
     */
    private static final Set<String> unavailable = new HashSet<>();
    private static final Set<String> warned = new HashSet<>();
    private ArenaRecovery() {}

    /**
     * Health is set from m_21233_() both first and last, so the entity ends at that value whatever
     * the steps in between do.
     */
    public static void restore(LivingEntity e) {
        e.m_5810_(); e.m_20095_(); e.m_21219_(); e.m_21153_(e.m_21233_());
        e.m_7911_(0); e.m_20301_(e.m_6062_()); e.m_146917_(0); e.f_19789_ = 0;
        e.f_20916_ = 0; e.f_20919_ = 0; e.m_6703_(null);
        e.m_6598_(null); e.m_21335_(null);
        // Each entry removes this entity from a static map in another mod, if the class loads and
        // the field is a map.
        clearMap("com.er.status.StatusBuildup", "DATA", e);
        clearMap("com.er.status.StatusReactions", "ACTIVE", e);
        clearMap("com.er.status.StatusReactions", "PENDING", e);
        clearMap("com.er.status.LightningBurst", "ACTIVE", e);
        callEntity("com.remnant.curiomod.stack.Stacks", "clearAll", e);

        if (e instanceof ServerPlayer player) {
            // Each label or generated class name is its own key, so one missing class doesn't
            // disable the others.
            optional("weapon stance", () -> call("com.bk.arts.art.StanceTracker", "forceExit", new Class<?>[] { Player.class }, player));
            for (String type : new String[] { "relic.FlaskHeal", "util.ShieldSystem", "util.LifestealPool",
                    "util.PercentHeal", "stack.StackAttributes" })
                optional(type, () -> call("com.remnant.curiomod." + type, "clear", new Class<?>[] { Player.class }, player));
            optional("tear", () -> call("com.remnant.curiomod.relic.TearEffects", "clearActive", new Class<?>[] { Player.class }, player));
            // Runs only when looking up this player's UUID through f_8924_.m_6846_() returns this
            // very object; it sends one bar per StatusType constant with value 0 and the entity's
            // threshold.
            if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) optional("buildup HUD", () -> {
                // getEnumConstants gives null for a non-enum type, and the resulting
                // NullPointerException marks this step unavailable.
                Class<?> statusType = Class.forName("com.er.status.StatusType", false, ArenaRecovery.class.getClassLoader());
                int threshold = ((Number) call("com.er.status.StatusBuildup", "thresholdFor",
                    new Class<?>[] { LivingEntity.class }, e)).intValue();
                for (Object status : statusType.getEnumConstants()) call("com.er.status.ERNetwork", "sendBuildupBar",
                    new Class<?>[] { ServerPlayer.class, statusType, int.class, int.class, boolean.class }, player, status, 0, threshold, false);
            });
        }

        optional("crit", () -> call("com.epicfightaddon.event.BackstabController", "remove", new Class<?>[] { LivingEntity.class }, e));
        // pool returns null when the entity has no such capability; the step then ends quietly and
        // stays enabled.
        optional("poise", () -> { Object cap = pool("com.epicfightaddon.capability.PoiseCapability", "POISE_CAP", e); if (cap == null) return;
            double max = ((Number) cap.getClass().getMethod("getMaxPoise").invoke(cap)).doubleValue();
            cap.getClass().getMethod("setMaxPoise", double.class).invoke(cap, 0.0); cap.getClass().getMethod("setMaxPoise", double.class).invoke(cap, max);
            cap.getClass().getMethod("setAttackAnimTick", int.class).invoke(cap, -1); });
        optional("stance", () -> { Object cap = pool("com.epicfightaddon.capability.StanceCapability", "STANCE_CAP", e); if (cap == null) return;
            cap.getClass().getMethod("endBreak").invoke(cap); cap.getClass().getMethod("refillTo", double.class).invoke(cap, 1.0);
            cap.getClass().getMethod("setAiFrozenByStance", boolean.class).invoke(cap, false);
            // getDeclaredField finds the field only on the capability's own class, not a
            // superclass; setAccessible allows writing it.
            Field field = cap.getClass().getDeclaredField("resistTicksRemaining"); field.setAccessible(true); field.setInt(cap, 0); });
        // These calls aren't wrapped in optional, so an exception here leaves restore and skips
        // the steps below.
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(e, LivingEntityPatch.class);
        if (patch != null) {
            patch.playAnimationSynchronized(Animations.BIPED_IDLE, 0);
            if (patch instanceof PlayerPatch<?> player) {
                player.setStamina(player.getMaxStamina()); player.resetActionTick();
                // resetHolding is looked up on the runtime class, so a patch type without it marks
                // this key unavailable.
                optional("holding", () -> player.getClass().getMethod("resetHolding").invoke(player));
            }
        }
        callEntity("com.bk.arts.mana.SkillSignal", "clear", e); callEntity("com.bk.arts.art.ArtSpeedTracker", "cancel", e);
        callEntity("com.bk.arts.vfx.ArtEffects", "cancel", e); callEntity("com.er.combat.ArtEffects", "cancel", e);

        // Drop the stored Occult Pool countdown data.
        for (String key : new String[] { "occult_pool.remaining", "occult_pool.initial", "occult_pool.expires", "er:occult_restore_at" })
            e.getPersistentData().m_128473_(key);
        // Non-players always clear OccultPool; players only when the UUID lookup returns this same
        // object, as for the buildup HUD.
        if (!(e instanceof ServerPlayer player) || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player)
            callEntity("com.er.weapon.OccultPool", "clear", e);
        // These trackers are keyed by UUID rather than by entity.
        optional("combo", () -> call("com.er.combat.ComboEntryTracker", "clear", new Class<?>[] { UUID.class }, e.m_20148_()));
        optional("heavy", () -> call("com.er.combat.HeavyChainTracker", "reset", new Class<?>[] { UUID.class }, e.m_20148_()));

        if (e instanceof ServerPlayer player) {
            player.m_36324_().m_38705_(20); player.m_36324_().m_38717_(5); player.m_36324_().m_150378_(0);
            // Loops over the whole registry, so cost grows with the number of items registered.
            for (Item item : BuiltInRegistries.f_257033_) player.m_36335_().m_41527_(item);
            // Float.MAX_VALUE is the amount passed to restore.
            optional("mana", () -> call("com.bk.arts.mana.ManaPools", "restore", new Class<?>[] { ServerPlayer.class, float.class }, player, Float.MAX_VALUE));
            optional("flask", () -> call("com.remnant.curiomod.relic.FlaskCharges", "refill", new Class<?>[] { Player.class }, player));
            optional("stomp", () -> call("com.bk.arts.art.StompTracker", "clear", new Class<?>[] { Player.class }, player));
            optional("art buffer", () -> call("com.bk.arts.art.ArtInputBuffer", "clearPress", new Class<?>[] { ServerPlayer.class }, player));
            optional("moon chain", () -> call("com.bk.arts.art.MoonDashChain", "clear", new Class<?>[] { ServerPlayer.class }, player));
        }
        e.m_21153_(e.m_21233_());
    }

    /**
     * Reads the static field with get(null); anything but a Map throws NoSuchFieldException, which
     * marks the key unavailable. Removing an entity not in the map changes nothing.
     */
    private static void clearMap(String type, String name, LivingEntity e) {
        optional(type + name, () -> {
            Field field = Class.forName(type, false, ArenaRecovery.class.getClassLoader()).getDeclaredField(name);
            field.setAccessible(true);
            Object map = field.get(null);
            if (map instanceof Map<?, ?> values) values.remove(e); else throw new NoSuchFieldException(type + "." + name + " is not a map");
        });
    }

    /**
     * The key is type and method joined with no separator, e.g. com.bk.arts.mana.SkillSignalclear.
     */
    private static void callEntity(String type, String method, LivingEntity e) { optional(type + method, () -> call(type, method, new Class<?>[] { LivingEntity.class }, e)); }

    /**
     * Only public static methods with exactly these parameter types are found; the class loads
     * uninitialized and the static invoke initializes it.
     */
    private static Object call(String type, String method, Class<?>[] args, Object... values) throws ReflectiveOperationException {
        return Class.forName(type, false, ArenaRecovery.class.getClassLoader()).getMethod(method, args).invoke(null, values);
    }

    /** Uses the capability class's static of(Entity) when present; otherwise passes its static
     *  capability token to the entity's getCapability() and resolves the contained value. */
    private static Object pool(String type, String token, LivingEntity e) throws ReflectiveOperationException {
        Class<?> capability = Class.forName(type, false, ArenaRecovery.class.getClassLoader());
        try {
            // of(Entity) must return an Optional; when it is absent the token lookup below runs.
            return ((Optional<?>) capability.getMethod("of", Entity.class).invoke(null, e)).orElse(null);
        } catch (NoSuchMethodException forge) {
            Object token_value = capability.getField(token).get(null);
            // Takes the first public one-argument getCapability whose parameter type accepts the
            // token, in whatever order getMethods reports, and calls orElse(null) on its result.
            for (Method method : e.getClass().getMethods()) {
                if (method.getName().equals("getCapability") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(token_value)) {
                    Object lazy = method.invoke(e, token_value);
                    return lazy.getClass().getMethod("orElse", Object.class).invoke(lazy, (Object) null);
                }
            }
        }
        // Reached only when no getCapability overload matched.
        throw new NoSuchMethodException("Capability lookup");
    }

    /**
     * Exceptions thrown inside an invoked method arrive as InvocationTargetException: only a
     * LinkageError cause disables the key, and any other cause is logged once and retried on the
     * next restore. Lookup failures, linkage errors and runtime exceptions in the lambda itself
     * disable the key. Example: ClassNotFoundException for com.er.status.StatusBuildup logs one
     * warning, and that key is skipped afterwards.
     */
    private static void optional(String key, Attempt work) {
        if (unavailable.contains(key)) return;
        try { work.run(); }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause(); if (cause instanceof LinkageError) unavailable.add(key);
            if (warned.add(key)) BksInvaders.LOGGER.warn("[arena recovery] {} failed: {}", key, cause.toString());
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            unavailable.add(key); if (warned.add(key)) BksInvaders.LOGGER.warn("[arena recovery] {} unavailable: {}", key, e.toString());
        }
    }
    /**
     * Like Runnable but allowed to throw ReflectiveOperationException, which optional catches.
     */
    @FunctionalInterface private interface Attempt { void run() throws ReflectiveOperationException; }
}
