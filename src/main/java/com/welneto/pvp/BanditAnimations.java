/*
 * Builds a table from names to Epic Fight animation accessors while the animation registry event
 * runs, and serves lookups from it. The mod event bus must be passed to init so that register
 * runs; until then get returns null. Five one-shot clips are built as CampAction and two looping
 * postures as CampIdle, all on the biped armature with paths under biped/bandit/ in the
 * bks_invaders namespace. CLIPS is shared static state, filled only inside the builder callback.
 */
package com.welneto.pvp;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.eventbus.api.IEventBus;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Armatures;

/**
 * The bandit's camp animation set, registered with Epic Fight and looked up by name.
 */
public final class BanditAnimations {

    /**
     * Keyed by the bare clip name, such as "sit_down", not the full asset path.
     */
    private static final Map<String, AnimationManager.AnimationAccessor<? extends StaticAnimation>> CLIPS =
            new HashMap<>();

    public static void init(IEventBus modBus) {
        modBus.addListener(BanditAnimations::register);
    }

    private static void register(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder("bks_invaders", builder -> {
            // Clearing first means a repeated registry event rebuilds the table rather than
            // keeping old accessors.
            CLIPS.clear();
            for (String name : new String[]{"horn_alarm", "sit_down", "stand_up", "sleep_down", "wake_up"}) {
                // For example, "sit_down" maps to the accessor for biped/bandit/sit_down,
                // constructed as a CampAction.
                CLIPS.put(name, builder.nextAccessor("biped/bandit/" + name, CampAction::new));
            }
            for (String name : new String[]{"sit_idle", "sleep_idle"}) {
                // Same path scheme, but these two are built as CampIdle so they loop.
                CLIPS.put(name, builder.nextAccessor("biped/bandit/" + name, CampIdle::new));
            }
        });
    }

    /** Null until the registry event has run, or for an unknown name. */
    public static AnimationManager.AnimationAccessor<? extends StaticAnimation> get(String name) {
        return CLIPS.get(name);
    }

    private BanditAnimations() { }

    /** A one-shot clip; the bandit is locked in place and cannot attack until it ends. */
    private static final class CampAction extends ActionAnimation {
        CampAction(AnimationManager.AnimationAccessor<? extends ActionAnimation> self) {
            super(0.15F, (AnimationManager.AnimationAccessor) self, (AssetAccessor) Armatures.BIPED);
            // A single time pair from 0 to Float.MAX_VALUE applies these states for the clip's
            // whole length, however long it is.
            stateSpectrumBlueprint.clear()
                    .newTimePair(0.0F, Float.MAX_VALUE)
                    .addState(EntityState.INACTION, true)
                    .addState(EntityState.MOVEMENT_LOCKED, true)
                    .addState(EntityState.TURNING_LOCKED, true)
                    .addState(EntityState.UPDATE_LIVING_MOTION, false)
                    .addState(EntityState.CAN_BASIC_ATTACK, false)
                    .addState(EntityState.CAN_SKILL_EXECUTION, false);
            // These two properties stop movement and discard the clip's delta movement, keeping
            // the bandit where the clip began.
            addProperty(AnimationProperty.ActionAnimationProperty.STOP_MOVEMENT, true);
            addProperty(AnimationProperty.ActionAnimationProperty.REMOVE_DELTA_MOVEMENT, true);
        }
    }

    /** A looping posture, locked the same way as {@link CampAction}. */
    private static final class CampIdle extends StaticAnimation {
        CampIdle(AnimationManager.AnimationAccessor<? extends StaticAnimation> self) {
            // The true argument makes this clip repeat, unlike CampAction.
            super(0.15F, true, (AnimationManager.AnimationAccessor) self, (AssetAccessor) Armatures.BIPED);
            stateSpectrumBlueprint.clear()
                    .newTimePair(0.0F, Float.MAX_VALUE)
                    .addState(EntityState.INACTION, true)
                    .addState(EntityState.MOVEMENT_LOCKED, true)
                    .addState(EntityState.TURNING_LOCKED, true)
                    .addState(EntityState.UPDATE_LIVING_MOTION, false)
                    .addState(EntityState.CAN_BASIC_ATTACK, false)
                    .addState(EntityState.CAN_SKILL_EXECUTION, false);
        }
    }
}
