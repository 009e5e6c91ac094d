// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier (host class; not the real source).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes an entity type has, with their base values. */
public class AttributeSupplier {
    final Map<Attribute, Double> bases;

    AttributeSupplier(Map<Attribute, Double> bases) { this.bases = new LinkedHashMap<>(bases); }

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder m_22266_(Attribute attribute) { bases.put(attribute, attribute.getDefaultValue()); return this; }
        public Builder m_22268_(Attribute attribute, double base) { bases.put(attribute, base); return this; }
        public AttributeSupplier m_22265_() { return new AttributeSupplier(bases); }
    }
}
