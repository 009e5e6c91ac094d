// Stand-in for Epic Fight's yesman.epicfight.world.damagesource.EpicFightDamageSource (host class; not the real source).
package yesman.epicfight.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

/** A hit dealt by an attack clip: a mob or player attack plus the clip, its stun, impact and damage modifier. */
public class EpicFightDamageSource extends DamageSource {
    private final AssetAccessor<? extends StaticAnimation> animation;
    private StunType stunType = StunType.SHORT;
    private float impact = 0.5F;
    private float damageModifier = 1.0F;

    public EpicFightDamageSource(ResourceKey<DamageType> type, Entity attacker, AssetAccessor<? extends StaticAnimation> animation) {
        super(type, attacker, attacker);
        this.animation = animation;
    }

    public AssetAccessor<? extends StaticAnimation> getAnimation() { return animation; }

    public StunType getStunType() { return stunType; }

    public EpicFightDamageSource setStunType(StunType stunType) {
        if (stunType != null) this.stunType = stunType;
        return this;
    }

    public EpicFightDamageSource setImpact(float impact) { this.impact = impact; return this; }

    /** How hard the hit pushes a guard. */
    public float calculateImpact() { return impact; }

    public float getDamageModifier() { return damageModifier; }

    public EpicFightDamageSource setDamageModifier(float modifier) { this.damageModifier = modifier; return this; }

}
