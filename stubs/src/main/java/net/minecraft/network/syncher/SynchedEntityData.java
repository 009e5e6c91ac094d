// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData (host class; not the real source).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** The values an entity shares with clients, stored by accessor id. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Item<?>> items = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId: ids continue after the highest id any superclass has defined. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer id = LAST_ID.get(c);
            if (id != null) { last = id; break; }
        }
        // Ids have no cap here, while Minecraft throws once an id would pass 254.
        LAST_ID.put(owner, last + 1);
        return new EntityDataAccessor<>(last + 1, serializer);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return m_135353_(owner, serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
        items.put(key.id(), new Item<>(key, value));
    }

    public <T> void define(EntityDataAccessor<T> key, T value) { m_135372_(key, value); }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<T> item = (Item<T>) items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getClass().getSimpleName());
        return item;
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> T get(EntityDataAccessor<T> key) { return m_135370_(key); }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { item(key).value = value; }

    /**
     * Setting here only stores the value; Minecraft also marks it dirty and calls the entity's
     * onSyncedDataUpdated when it changed.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) { m_135381_(key, value); }

    /** getNonDefaultValues: copies of every value that was changed from its default, or null. */
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> out = new ArrayList<>();
        for (Item<?> item : items.values()) if (!Objects.equals(item.value, item.initial)) out.add(item.copy());
        return out.isEmpty() ? null : out;
    }

    /** assignValues */
    @SuppressWarnings("unchecked")
    public void m_135356_(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            Item<Object> item = (Item<Object>) items.get(v.id());
            // Unknown ids are skipped and no entity callback follows, while Minecraft notifies the
            // entity of each assigned value.
            if (item != null) item.value = ((EntityDataSerializer<Object>) v.serializer()).copy(v.value());
        }
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> key;
        final T initial;
        T value;

        Item(EntityDataAccessor<T> key, T value) { this.key = key; this.initial = value; this.value = value; }

        DataValue<T> copy() { return new DataValue<>(key.id(), key.serializer(), key.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
