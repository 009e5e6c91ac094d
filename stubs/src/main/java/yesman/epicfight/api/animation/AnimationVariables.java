// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationVariables (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.asset.AssetAccessor;

/** Values an animator keeps per clip (e.g. the charge ticks of a heavy about to play). */
public class AnimationVariables {
    /** A variable kept separately for each clip. */
    public static class IndependentVariableKey<T> {
        private final String name;

        public IndependentVariableKey(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }

    private final Map<IndependentVariableKey<?>, Map<AssetAccessor<?>, Object>> values = new HashMap<>();

    public <T> void put(IndependentVariableKey<T> key, AssetAccessor<?> animation, T value) {
        values.computeIfAbsent(key, k -> new HashMap<>()).put(animation, value);
    }
}
