// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (host class; not the real source).
package net.minecraft.world.level.gameevent;

/** Something that happened that vibration listeners could hear; this host has no listeners. */
public class GameEvent {
    /** An entity was placed. */
    public static final GameEvent f_157810_ = new GameEvent("entity_place");

    private final String name;

    public GameEvent(String name) { this.name = name; }

    @Override public String toString() { return "Game Event{ " + name + "}"; }
}
