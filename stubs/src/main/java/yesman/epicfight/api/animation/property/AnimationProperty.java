// Stand-in for Epic Fight's yesman.epicfight.api.animation.property.AnimationProperty (host class; not the real source).
package yesman.epicfight.api.animation.property;

import java.util.List;

import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.world.damagesource.StunType;

/** A typed key for a value set on a clip or on an attack phase. */
public class AnimationProperty<T> {
    private final String name;

    protected AnimationProperty(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public static class StaticAnimationProperty<T> extends AnimationProperty<T> {
        /** Events fired as the clip passes their times. */
        public static final StaticAnimationProperty<List<AnimationEvent<?, ?>>> TICK_EVENTS = new StaticAnimationProperty<>("tick_events");
        /** A fixed play-speed factor (1 = authored speed). */
        public static final StaticAnimationProperty<Float> PLAY_SPEED_MODIFIER = new StaticAnimationProperty<>("play_speed_modifier");
        /** A fixed offset added to the elapsed time each tick. */
        public static final StaticAnimationProperty<Float> ELAPSED_TIME_MODIFIER = new StaticAnimationProperty<>("elapsed_time_modifier");

        private StaticAnimationProperty(String name) { super(name); }
    }

    public static class ActionAnimationProperty<T> extends AnimationProperty<T> {
        /** Zero the entity's movement input when the clip begins. */
        public static final ActionAnimationProperty<Boolean> STOP_MOVEMENT = new ActionAnimationProperty<>("stop_movement");
        /** Drop the entity's horizontal velocity every tick while the clip plays. */
        public static final ActionAnimationProperty<Boolean> REMOVE_DELTA_MOVEMENT = new ActionAnimationProperty<>("remove_delta_movement");
        /** How root motion is turned into world movement. */
        public static final ActionAnimationProperty<MoveCoordFunctions.MoveCoordGetter> COORD_GET = new ActionAnimationProperty<>("coord_get");
        /** Clip times during which root motion moves the entity (all the clip when absent). */
        public static final ActionAnimationProperty<TimePairList> MOVE_TIME = new ActionAnimationProperty<>("move_time");

        private ActionAnimationProperty(String name) { super(name); }
    }

    public static class AttackPhaseProperty<T> extends AnimationProperty<T> {
        /** How the target reacts to a hit of this phase (SHORT when absent). */
        public static final AttackPhaseProperty<StunType> STUN_TYPE = new AttackPhaseProperty<>("stun_type");
        /** Damage multiplier of this phase (1 when absent). */
        public static final AttackPhaseProperty<Float> DAMAGE_MODIFIER = new AttackPhaseProperty<>("damage_modifier");

        private AttackPhaseProperty(String name) { super(name); }
    }
}
