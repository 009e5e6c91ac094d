// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags (host class; not the real source).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags that make a hit unblockable for a raised guard. */
public final class DamageTypeTags {
    private DamageTypeTags() {}
    private static TagKey<DamageType> tag(String id) { return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation(id)); }

    public static final TagKey<DamageType> f_268738_ = tag("bypasses_shield");
    public static final TagKey<DamageType> f_268490_ = tag("bypasses_armor");
    public static final TagKey<DamageType> f_268524_ = tag("is_fall");
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    public static final TagKey<DamageType> f_268745_ = tag("is_fire");
}
