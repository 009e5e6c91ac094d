// Stand-in for Epic Fight's yesman.epicfight.api.animation.StateSpectrum (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yesman.epicfight.api.animation.types.EntityState;

/**
 * The entity states a clip sets over its time line: time pairs [begin, end) each with flag values.
 * Written as a blueprint (clear, newTimePair, addState...) by the clip's constructor.
 */
public class StateSpectrum {
    private record TimePair(float begin, float end, Map<EntityState.StateFactor<?>, Object> states) {}

    private final List<TimePair> pairs = new ArrayList<>();

    public StateSpectrum clear() { pairs.clear(); return this; }

    public StateSpectrum newTimePair(float begin, float end) {
        pairs.add(new TimePair(begin, end, new HashMap<>()));
        return this;
    }

    /** Sets a flag in the last time pair. */
    public <T> StateSpectrum addState(EntityState.StateFactor<T> factor, T value) {
        pairs.get(pairs.size() - 1).states.put(factor, value);
        return this;
    }

    /** The value at a clip time; a later pair overrides an earlier one; the factor's default when none sets it. */
    @SuppressWarnings("unchecked")
    public <T> T getState(EntityState.StateFactor<T> factor, float time) {
        Object value = null;
        for (TimePair p : pairs) {
            if (time >= p.begin && time < p.end && p.states.containsKey(factor)) value = p.states.get(factor);
        }
        return value == null ? factor.defaultValue() : (T) value;
    }

    public EntityState getStateAt(float time) {
        Map<EntityState.StateFactor<?>, Object> out = new HashMap<>();
        for (TimePair p : pairs) {
            if (time >= p.begin && time < p.end) out.putAll(p.states);
        }
        return new EntityState(out);
    }
}
