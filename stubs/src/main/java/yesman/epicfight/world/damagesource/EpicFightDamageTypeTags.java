// Stand-in for Epic Fight's yesman.epicfight.world.damagesource.EpicFightDamageTypeTags (host class; not the real source).
package yesman.epicfight.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags Epic Fight reads. */
public final class EpicFightDamageTypeTags {
    /** Hits that go through a raised guard. */
    public static final TagKey<DamageType> GUARD_PUNCTURE = tag("guard_puncture");
    /** Hits no guard can stop. */
    public static final TagKey<DamageType> UNBLOCKALBE = tag("unblockable");

    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation("epicfight", name));
    }

    private EpicFightDamageTypeTags() {}
}
