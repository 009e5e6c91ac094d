// Stand-in for Epic Fight's yesman.epicfight.gameasset.Armatures (host class; not the real source).
package yesman.epicfight.gameasset;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.model.armature.HumanoidArmature;

/** The built-in armatures and the armature used for each entity type. */
public final class Armatures {
    public static final AssetAccessor<HumanoidArmature> BIPED =
            AssetAccessor.of(new ResourceLocation("epicfight", "entity/biped"), new HumanoidArmature());

    private static final Map<EntityType<?>, AssetAccessor<? extends Armature>> BY_TYPE = new HashMap<>();

    private Armatures() {}

    public static void registerEntityTypeArmature(EntityType<?> type, AssetAccessor<? extends Armature> armature) {
        BY_TYPE.put(type, armature);
    }

    /** The armature registered for the type; the biped when none is. */
    public static AssetAccessor<? extends Armature> getArmatureFor(EntityType<?> type) {
        return BY_TYPE.getOrDefault(type, BIPED);
    }
}
