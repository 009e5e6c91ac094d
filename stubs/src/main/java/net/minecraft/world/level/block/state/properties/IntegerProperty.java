// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty (host class; not the real source).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class, range(min, max)); }

    private static List<Integer> range(int min, int max) {
        // Unlike Minecraft, which throws, this accepts a negative minimum.
        if (max <= min) throw new IllegalArgumentException("Bad integer property range " + min + ".." + max);
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return values;
    }

    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public String m_6940_(Integer value) { return value.toString(); }
}
