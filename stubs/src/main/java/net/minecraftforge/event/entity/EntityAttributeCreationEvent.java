// Stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeCreationEvent (host class; not the real source).
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event where mods give their living entity types a default attribute set. */
public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    /** The host passes the map it reads default attributes from. */
    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { this.map = map; }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (map.containsKey(type)) throw new IllegalStateException("Duplicate default attributes for " + type);
        map.put(type, supplier);
    }
}
