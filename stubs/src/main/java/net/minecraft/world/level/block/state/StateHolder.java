// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder (host class; not the real source).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * An owner plus one value per property. States are canonical: a StateDefinition makes every
 * combination once, and setValue answers the existing state, so == and equals agree.
 */
public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    /** Filled by the definition: the state answered for each property and value. */
    Map<Property<?>, Map<Comparable<?>, S>> neighbours = new HashMap<>();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return property.m_61709_().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Map<Comparable<?>, S> row = neighbours.get(property);
        if (row == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        S s = row.get(value);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        return s;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().m_61708_()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
}
