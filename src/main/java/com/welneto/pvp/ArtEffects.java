package com.welneto.pvp;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

/**
 * Calls the contact hook of {@code com.bk.arts.portable.NpcWeaponSkills} reflectively, so this
 * class needs no compile dependency on Arts.
 */
final class ArtEffects {

    private static boolean checked;
    private static Method contact;

    /** Runs the skill's contact hook for {@code caster}. False when Arts is absent or the call fails. */
    static boolean contact(LivingEntity caster, String skill) {
        try {
            // The lookup runs once. After any failure contact stays null, and every later call
            // returns false without retrying.
            if (!checked) {
                checked = true;
                // The false argument keeps forName from initialising the class during the lookup.
                Class<?> hook = Class.forName(
                        "com.bk.arts.portable.NpcWeaponSkills", false, ArtEffects.class.getClassLoader());
                contact = hook.getMethod("contact", LivingEntity.class, String.class);
            }
            if (contact == null) {
                return false;
            }
            contact.invoke(null, caster, skill);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            contact = null;
            return false;
        }
    }
}
