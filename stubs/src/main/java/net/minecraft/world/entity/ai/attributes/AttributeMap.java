// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap (host class; not the real source).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The attribute instances of one living entity, one per attribute its type supplies. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.bases.forEach((attribute, base) -> {
            AttributeInstance instance = new AttributeInstance(attribute);
            instance.m_22100_(base);
            instances.put(attribute, instance);
        });
    }

    /** getInstance: null when the entity's type has no such attribute. */
    public AttributeInstance getInstance(Attribute attribute) { return instances.get(attribute); }

    public Collection<AttributeInstance> instances() { return instances.values(); }
}
