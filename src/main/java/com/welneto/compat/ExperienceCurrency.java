/*
 * Routes experience-point balance, credit and charge calls either to the optional "bk_levels"
 * mod's currency API, bound by reflection, or to the player's vanilla XP fields when that mod is
 * not loaded. Each public method first calls probe(), which decides the mode once and records it
 * in the shared state field. A reflective failure during the probe or during any later call goes
 * through fail(). After that, every operation returns 0 or false.
 */
package com.welneto.compat;

import com.welneto.BksInvaders;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public final class ExperienceCurrency {
    /**
     * 0 means not yet probed, 1 means the mod is absent and vanilla XP is used, 2 means all three
     * API methods were resolved, and -1 means a lookup or call failed; probe() only acts while
     * this is 0, so -1 is permanent.
     */
    private static int state;
    private static Method balanceMethod;
    private static Method creditMethod;
    private static Method chargeMethod;

    private ExperienceCurrency() {}

    private static void probe() {
        if (state != 0) return;
        if (!ModList.get().isLoaded("bk_levels")) {
            state = 1;
            return;
        }
        try {
            // Passing false loads the API class without running its static initializers, using
            // this class's own class loader.
            Class<?> api = Class.forName(
                "com.bklevels.api.ExperienceCurrency", false, ExperienceCurrency.class.getClassLoader());
            balanceMethod = api.getMethod("balance", Player.class);
            creditMethod = api.getMethod("credit", ServerPlayer.class, long.class);
            chargeMethod = api.getMethod("charge", Player.class, long.class);
            // Checking return types here lets the later casts to Long and Boolean hold; a mismatch
            // is routed through the same catch as a missing method.
            if (balanceMethod.getReturnType() != long.class
                || creditMethod.getReturnType() != long.class
                || chargeMethod.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("currency API signatures");
            }
            state = 2;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    private static void fail(Throwable e) {
        state = -1;
        BksInvaders.LOGGER.warn(
            "Leveling currency API unavailable; XP purchases and queued rewards wait for a compatible build: {}",
            e.toString());
    }

    public static boolean available() {
        probe();
        // True for both the vanilla fallback and the bound API, false only after a failure.
        return state > 0;
    }

    public static long balance(Player player) {
        probe();
        // Passes the player's f_36078_ and f_36080_ fields as the level and progress arguments of
        // the vanilla calculation.
        if (state == 1) return VanillaExperience.balance(player.f_36078_, player.f_36080_);
        if (state != 2) return 0L;
        try {
            // A negative balance from the API is reported as 0.
            return Math.max(0L, (Long) balanceMethod.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return 0L;
        }
    }

    public static long credit(ServerPlayer player, long amount) {
        probe();
        // A zero or negative amount credits nothing and returns 0; the return value is always the
        // amount actually added.
        if (amount <= 0L || state < 0) return 0L;
        if (state == 1) {
            // Caps the credit so the new total still fits in an int; with a balance of
            // Integer.MAX_VALUE - 10 and an amount of 50, only 10 is added and returned.
            int value = (int) Math.min(amount, Integer.MAX_VALUE - balance(player));
            setVanillaBalance(player, (int) balance(player) + value);
            return value;
        }
        try {
            return (Long) creditMethod.invoke(null, player, amount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return 0L;
        }
    }

    public static boolean charge(ServerPlayer player, long amount) {
        probe();
        // The balance check runs before either branch, so the API's own charge is only attempted
        // when the balance already covers the amount; an amount of 0 passes and succeeds.
        if (amount < 0L || state < 0 || balance(player) < amount) return false;
        if (state == 1) {
            // The cast cannot overflow, because the balance is at least the amount and vanilla
            // balances fit in an int.
            setVanillaBalance(player, (int) (balance(player) - amount));
            return true;
        }
        if (state != 2) return false;
        try {
            return (Boolean) chargeMethod.invoke(null, player, amount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return false;
        }
    }

    /**
     * Stores the total points, then derives the level and the fractional progress into that level;
     * 20 points gives level 2 (16 points) and progress (20 - 16) / 11, about 0.36.
     */
    private static void setVanillaBalance(ServerPlayer player, int points) {
        player.f_36079_ = points;
        player.f_36078_ = VanillaExperience.levelFor(points);
        player.f_36080_ = (float) (points - VanillaExperience.totalAtLevel(player.f_36078_))
            / VanillaExperience.needed(player.f_36078_);
    }
}
