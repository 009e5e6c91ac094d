// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (host class; not the real source).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** Every state of one owner: all combinations of its properties' values, each made once. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final List<Property<?>> properties;
    private final List<S> states = new ArrayList<>();

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.create(owner, c);
            states.add(s);
            byValues.put(c, s);
        }
        for (S s : states)
            for (Property<?> p : properties) {
                Map<Comparable<?>, S> row = new HashMap<>();
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(s.m_61148_());
                    m.put(p, v);
                    row.put(v, byValues.get(m));
                }
                s.neighbours.put(p, row);
            }
    }

    public S m_61090_() { return states.get(0); }

    public Property<?> m_61081_(String name) {
        for (Property<?> p : properties) if (p.m_61708_().equals(name)) return p;
        return null;
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> m_61104_(Property<?>... added) {
            // A second property with the same name silently replaces the first here. Minecraft's
            // builder throws on a duplicate name and also rejects bad names and properties with
            // fewer than two values.
            for (Property<?> p : added) properties.put(p.m_61708_(), p);
            return this;
        }

        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) {
            // Properties keep the order in which they were added. Minecraft sorts them by name,
            // which changes the order of states and of toString.
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
