// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.EntityState (host class; not the real source).
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.Map;

/** The flags a playing clip puts on its entity at one moment. */
public class EntityState {
    /** A named flag with the value it has when no clip sets it. */
    public static class StateFactor<T> {
        private final String name;
        private final T defaultValue;

        public StateFactor(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public T defaultValue() { return defaultValue; }

        @Override public String toString() { return name; }
    }

    public static final StateFactor<Boolean> TURNING_LOCKED = new StateFactor<>("turningLocked", false);
    public static final StateFactor<Boolean> MOVEMENT_LOCKED = new StateFactor<>("movementLocked", false);
    public static final StateFactor<Boolean> ATTACKING = new StateFactor<>("attacking", false);
    public static final StateFactor<Boolean> CAN_BASIC_ATTACK = new StateFactor<>("canBasicAttack", true);
    public static final StateFactor<Boolean> CAN_SKILL_EXECUTION = new StateFactor<>("canExecuteSkill", true);
    public static final StateFactor<Boolean> INACTION = new StateFactor<>("inaction", false);
    public static final StateFactor<Boolean> UPDATE_LIVING_MOTION = new StateFactor<>("updateLivingMotion", true);
    /** 0 = not hurt; 1 = short stagger; 2 = long; 3 = knocked down. */
    public static final StateFactor<Integer> HURT_LEVEL = new StateFactor<>("hurtLevel", 0);

    public static final EntityState DEFAULT_STATE = new EntityState(Map.of());

    private final Map<StateFactor<?>, Object> states;

    public EntityState(Map<StateFactor<?>, Object> states) { this.states = new HashMap<>(states); }

    @SuppressWarnings("unchecked")
    public <T> T getState(StateFactor<T> factor) {
        Object v = states.get(factor);
        return v == null ? factor.defaultValue() : (T) v;
    }

    public boolean turningLocked() { return getState(TURNING_LOCKED); }

    public boolean movementLocked() { return getState(MOVEMENT_LOCKED); }

    public boolean attacking() { return getState(ATTACKING); }

    public boolean canUseSkill() { return getState(CAN_SKILL_EXECUTION); }

    public boolean inaction() { return getState(INACTION); }

    public boolean updateLivingMotion() { return getState(UPDATE_LIVING_MOTION); }

    public boolean hurt() { return getState(HURT_LEVEL) > 0; }

    @Override public String toString() { return states.toString(); }
}
