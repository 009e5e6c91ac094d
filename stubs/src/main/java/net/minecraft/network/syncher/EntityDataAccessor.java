// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor (host class; not the real source).
package net.minecraft.network.syncher;

/** A key of one synched value: its id within the entity class chain and its serializer. */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int id() { return id; }
    public EntityDataSerializer<T> serializer() { return serializer; }
}
