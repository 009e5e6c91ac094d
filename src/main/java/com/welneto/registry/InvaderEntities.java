/*
 * Registers three entity types in a Forge deferred register under bks_invaders: the invader mob, a
 * MONSTER, and two MISC weapon displays. It also hands Forge the invader's attributes when asked.
 * Each builder is made lazily inside its supplier from a constructor, category, size, tracking
 * range and update interval. The displays pass Integer.MAX_VALUE as their interval because they
 * never move. createAttributes reads INVADER.get(), so it can only run after the entity types are
 * registered.
 */
package com.welneto.registry;

import com.welneto.display.WeaponFrameEntity;
import com.welneto.display.WeaponRackEntity;
import com.welneto.entity.InvaderEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Entity types registered by the mod. */
public final class InvaderEntities {
    /**
     * Only static members live here, so no instance is ever made.
     */
    private InvaderEntities() {}

    /**
     * Ids resolve as bks_invaders:<name>, such as bks_invaders:invader.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "bks_invaders");

    /**
     * The 0.6 by 1.8 box is player-sized, and 12 and 2 are the tracking range and update interval.
     * A moving fighter gets synced far more often than the two displays, whose interval is
     * Integer.MAX_VALUE.
     */
    public static final RegistryObject<EntityType<InvaderEntity>> INVADER = ENTITIES.register("invader",
            () -> EntityType.Builder.<InvaderEntity>m_20704_(InvaderEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)             // player-sized
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20712_("bks_invaders:invader"));

    /** A weapon shown on a wall frame. */
    public static final RegistryObject<EntityType<WeaponFrameEntity>> WEAPON_FRAME =
            ENTITIES.register("weapon_frame", () -> EntityType.Builder.<WeaponFrameEntity>m_20704_(
                            WeaponFrameEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 1.0F)
                    .m_20702_(10)
                    .m_20717_(Integer.MAX_VALUE)     // immobile; no periodic position updates
                    .m_20712_("bks_invaders:weapon_frame"));

    /** A weapon shown on a rack. */
    public static final RegistryObject<EntityType<WeaponRackEntity>> WEAPON_RACK =
            ENTITIES.register("weapon_rack", () -> EntityType.Builder.<WeaponRackEntity>m_20704_(
                            WeaponRackEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.25F)
                    .m_20702_(10)
                    .m_20717_(Integer.MAX_VALUE)
                    .m_20712_("bks_invaders:weapon_rack"));

    /**
     * Handles Forge's attribute-creation event and gives a living entity type its attribute set,
     * which it needs before it can spawn.
     */
    public static void createAttributes(EntityAttributeCreationEvent event) {
        // Builds the attribute builder from InvaderEntity.createAttributes into a finished set and
        // maps it to the registered invader type.
        event.put(INVADER.get(), InvaderEntity.createAttributes().m_22265_());
    }
}
