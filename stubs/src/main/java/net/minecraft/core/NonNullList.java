// Stand-in for Minecraft's net.minecraft.core.NonNullList (host class; not the real source).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls; the sized kind has a fixed size and a default to reset to. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

    /** withSize: n copies of the default, fixed size. */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int n, E def) {
        Objects.requireNonNull(def);
        Object[] a = new Object[n];
        Arrays.fill(a, def);
        return new NonNullList<>(Arrays.asList((E[]) a), def);
    }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) super.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
