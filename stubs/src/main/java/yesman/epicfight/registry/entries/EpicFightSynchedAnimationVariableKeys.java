// Stand-in for Epic Fight's yesman.epicfight.registry.entries.EpicFightSynchedAnimationVariableKeys (host class; not the real source).
package yesman.epicfight.registry.entries;

import java.util.function.Supplier;

import yesman.epicfight.api.animation.AnimationVariables;

/** Per-clip animator variables. */
public final class EpicFightSynchedAnimationVariableKeys {
    private static final AnimationVariables.IndependentVariableKey<Integer> CHARGING = new AnimationVariables.IndependentVariableKey<>("charging_ticks");
    /** Ticks a heavy was charged, read when it plays. */
    public static final Supplier<AnimationVariables.IndependentVariableKey<Integer>> CHARGING_TICKS = () -> CHARGING;

    private EpicFightSynchedAnimationVariableKeys() {}
}
