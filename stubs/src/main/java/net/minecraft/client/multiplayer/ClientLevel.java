// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (host class; not the real source).
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;

/** The level the client shows. Client and server share one process, so its entities are the server level's. */
public class ClientLevel {
    private final Supplier<Iterable<Entity>> entities;

    public ClientLevel(Supplier<Iterable<Entity>> entities) { this.entities = entities; }

    public Iterable<Entity> m_104735_() { return entities.get(); }
}
