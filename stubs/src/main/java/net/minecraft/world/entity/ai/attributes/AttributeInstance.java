// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (host class; not the real source).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One attribute of one entity: a base value and modifiers by id; the value is base, then
 *  additions, then MULTIPLY_BASE (sum of amounts times base), then each MULTIPLY_TOTAL (times 1+amount). */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.getDefaultValue();
    }

    public Attribute attribute() { return attribute; }

    public double m_22115_() { return base; }
    public double getBaseValue() { return m_22115_(); }
    /**
     * Setting the base here only stores it, with no dirty flag or change callback, unlike the
     * game's class, which notifies its listener when the value changes.
     */
    public void m_22100_(double value) { base = value; }
    public void setBaseValue(double value) { m_22100_(value); }

    public Set<AttributeModifier> m_22122_() { return new java.util.LinkedHashSet<>(modifiers.values()); }
    public Collection<AttributeModifier> permanentModifiers() {
        return modifiers.values().stream().filter(m -> permanent.contains(m.m_22209_())).toList();
    }

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    private void add(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.m_22209_(), modifier);
    }

    /** addTransientModifier */
    public void m_22125_(AttributeModifier modifier) { add(modifier); }
    /** addPermanentModifier */
    public void m_22118_(AttributeModifier modifier) { add(modifier); permanent.add(modifier.m_22209_()); }

    public void m_22120_(UUID id) { modifiers.remove(id); permanent.remove(id); }

    /**
     * This stub recomputes the value on every call, while the game's class caches it and
     * recomputes only after a change.
     */
    public double m_22135_() {
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.sanitizeValue(result);
    }

    public double getValue() { return m_22135_(); }

    @Override public String toString() { return attribute + "=" + m_22135_(); }
}
