package com.welneto.mixin;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.google.common.collect.Multimap;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/**
 * Wraps Epic Fight's held-item change handler for invaders. An off-hand change first has its modifiers
 * cleared here; any exception the handler throws is logged and the invader keeps fighting.
 */
@Mixin(value = HumanoidMobPatch.class, remap = false)
public abstract class HeldItemGuardMixin {

    /**
     * Per-thread re-entry flag. The wrapped call below re-enters updateHeldItem and hits this
     * injection again. The flag lets that inner call fall through to Epic Fight's own body instead
     * of recursing.
     */
    @Unique
    private static final ThreadLocal<Boolean> bks$inside = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Holds one key per distinct exception class and message. It only ever grows.
     */
    @Unique
    private static final Set<String> bks$warned = ConcurrentHashMap.newKeySet();

    @Inject(method = "updateHeldItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void bks$guard(CapabilityItem fromCap, CapabilityItem toCap, ItemStack from, ItemStack to, InteractionHand hand, CallbackInfo ci) {
        HumanoidMobPatch<?> self = (HumanoidMobPatch<?>) (Object) this;
        // Non-invaders, and the inner re-entrant call, pass through untouched.
        if (bks$inside.get() || !(self.getOriginal() instanceof InvaderEntity invader)) return;

        // Cancelled first so the original body does not also run after the wrapped call has
        // finished.
        ci.cancel();
        bks$inside.set(Boolean.TRUE);
        try {
            // Only off-hand changes get their modifiers cleared. Main-hand changes go straight to
            // the handler.
            if (hand == InteractionHand.OFF_HAND) bks$clear(invader, self, fromCap, toCap, to);
            self.updateHeldItem(fromCap, toCap, from, to, hand);
        } catch (RuntimeException e) {
            // One line per distinct fault, not one per equip. The fight carries on.
            if (bks$warned.add(e.getClass().getName() + e.getMessage())) {
                BksInvaders.LOGGER.warn("[invaders] Epic Fight threw while {} changed its {} item ({} -> {}): {}; it fights on", invader.m_7755_().getString(), hand, from, to, e.toString());
            }
            // A motion refresh is attempted after a failure. If it throws too, that is swallowed
            // so the warning stays the only trace.
            try {
                self.modifyLivingMotionByCurrentItem(false);
            } catch (RuntimeException ignored) {
            }
        } finally {
            // Reset in finally so a throw of any kind cannot leave this thread bypassing the
            // guard.
            bks$inside.set(Boolean.FALSE);
        }
    }

    /**
     * Removes the held items' modifiers from the entity's off-hand attributes before the hand is re-read.
     */
    @Unique
    private static void bks$clear(LivingEntity e, HumanoidMobPatch<?> patch, CapabilityItem fromCap, CapabilityItem toCap, ItemStack to) {
        // Modifiers are always read for the main-hand slot and removed from the off-hand
        // attributes; Epic Fight leaves the attack speed on the off-hand armour negation too.
        // A null or empty capability skips its removals.
        if (fromCap != null && !fromCap.isEmpty()) {
            bks$remove(e, EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get(), fromCap.getAttributeModifiers(EquipmentSlot.MAINHAND, patch).get(Attributes.f_22283_));
        }
        if (!to.m_41619_()) {
            bks$remove(e, EpicFightAttributes.OFFHAND_ATTACK_SPEED.get(), to.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22283_));
        }
        if (toCap != null && !toCap.isEmpty()) {
            Multimap<Attribute, AttributeModifier> mods = toCap.getAttributeModifiers(EquipmentSlot.MAINHAND, patch);
            bks$remove(e, EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get(), mods.get(Attributes.f_22283_));
            bks$remove(e, EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get(), mods.get(EpicFightAttributes.ARMOR_NEGATION.get()));
            bks$remove(e, EpicFightAttributes.OFFHAND_IMPACT.get(), mods.get(EpicFightAttributes.IMPACT.get()));
            bks$remove(e, EpicFightAttributes.OFFHAND_MAX_STRIKES.get(), mods.get(EpicFightAttributes.MAX_STRIKES.get()));
        }
    }

    @Unique
    private static void bks$remove(LivingEntity e, Attribute attribute, Iterable<AttributeModifier> modifiers) {
        // An entity without this attribute, or no modifier collection, leaves nothing to remove.
        AttributeInstance inst = e.m_21051_(attribute);
        if (inst == null || modifiers == null) return;
        for (AttributeModifier m : modifiers) {
            inst.m_22120_(m.m_22209_());
        }
    }

}
