/*
 * Holds one attack option: its role, its index in a combo, its Epic Fight attack clip and profile,
 * how it is entered, an optional charge clip, an armour window and damage. All fields are final,
 * and the instance methods answer timing, hand and looping questions from them.
 */
package com.welneto.pvp;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * A selectable attack with its profile, entry rule, optional charge clip and
 * armour window.
 */
public final class Move {
    public enum Role {
        LIGHT,
        DASH,
        JUMP,
        CROUCH,
        HEAVY,
        HEAVY_SECOND,
        RUN_HEAVY,
        AIR_HEAVY;

        /**
         * HEAVY, HEAVY_SECOND, RUN_HEAVY and AIR_HEAVY count as heavy; only the first two also
         * count as charged.
         */
        public boolean heavy() {
            return this == HEAVY || this == HEAVY_SECOND || this == RUN_HEAVY || this == AIR_HEAVY;
        }

        public boolean airborne() {
            return this == JUMP || this == AIR_HEAVY;
        }

        public boolean charged() {
            return this == HEAVY || this == HEAVY_SECOND;
        }
    }

    public enum Entry {
        CHAIN,
        AUTO1,
        AUTO2,
        BY_STANCE,
        RESET
    }

    public final Role role;
    public final int index;
    public final AnimationManager.AnimationAccessor<? extends AttackAnimation> animation;
    public final AttackProfile profile;
    public final Entry entry;
    @Nullable
    public final AnimationManager.AnimationAccessor<? extends StaticAnimation> charge;
    /**
     * haFrom and haTo bound the armour window, with both ends inclusive; a negative haFrom means
     * the move has no window.
     */
    public final float haFrom;
    public final float haTo;
    public final float damage;

    Move(Role role, int index, AnimationManager.AnimationAccessor<? extends AttackAnimation> animation,
            AttackProfile profile, Entry entry, @Nullable AnimationManager.AnimationAccessor<? extends StaticAnimation> charge,
            float haFrom, float haTo, float damage) {
        this.role = role;
        this.index = index;
        this.animation = animation;
        this.profile = profile;
        this.entry = entry;
        this.charge = charge;
        this.haFrom = haFrom;
        this.haTo = haTo;
        this.damage = damage;
    }

    /**
     * Reads the hand from the clip's first phase; a clip with no phases is not off-hand.
     */
    public boolean offhand() {
        return animation.get().phases.length > 0
                && animation.get().phases[0].hand == InteractionHand.OFF_HAND;
    }

    public boolean armouredAt(float t) {
        return haFrom >= 0f && t >= haFrom && t <= haTo;
    }

    public boolean armouredThroughContact() {
        // True only when the window exists and spans the moment contact starts.
        return haFrom >= 0f && haFrom <= profile.contactStart && haTo >= profile.contactStart;
    }

    public boolean loops() {
        // Only LIGHT moves entered by AUTO2 with an index above 1 loop.
        return role == Role.LIGHT && entry == Entry.AUTO2 && index > 1;
    }

    public String name() {
        return profile.name;
    }

    @Override
    public String toString() {
        // The index is zero-based but shown from 1, so LIGHT with index 2 prints LIGHT#3 followed
        // by the profile; a negative index prints no number.
        return role + (index >= 0 ? "#" + (index + 1) : "") + " " + profile;
    }
}
