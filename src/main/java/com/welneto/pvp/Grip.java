package com.welneto.pvp;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.Style;

public enum Grip {
    TWO_HAND, ONE_HAND, POWERSTANCE;

    /**
     * An assembled Epic Reforged weapon takes its grip from the capability
     * style. Otherwise an empty off hand is two-handed, and matching weapon
     * categories in both hands are a powerstance.
     */
    public static Grip of(LivingEntityPatch<?> patch) {
        LivingEntity body = (LivingEntity) patch.getOriginal();
        if (ErBridge.assembled(body.m_21205_())) {
            CapabilityItem held = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
            // With no capability, fall through to the hand checks below.
            if (held != null) {
                Style style = held.getStyle(patch);
                if (style == CapabilityItem.Styles.TWO_HAND) return TWO_HAND;
                // String.valueOf turns a null style into "null", which gives ONE_HAND. The
                // powerstance style is matched by name, ignoring case.
                return String.valueOf(style).equalsIgnoreCase("er_animations:powerstance")
                        ? POWERSTANCE : ONE_HAND;
            }
        }
        if (body.m_21206_().m_41619_()) return TWO_HAND;
        var main = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        var off = patch.getHoldingItemCapability(InteractionHand.OFF_HAND);
        // A missing capability in either hand gives ONE_HAND.
        return main != null && off != null
                && main.getWeaponCategory() == off.getWeaponCategory()
                ? POWERSTANCE : ONE_HAND;
    }
}
