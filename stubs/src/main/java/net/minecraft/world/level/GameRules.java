// Stand-in for Minecraft's net.minecraft.world.level.GameRules (host class; not the real source).
package net.minecraft.world.level;

/** The server's game rules; only switches exist, and they keep their default values on this host. */
public class GameRules {
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = new Key<>("doEntityDrops", true);

    public boolean getBoolean(Key<BooleanValue> key) { return key.byDefault; }

    public static final class Key<T> {
        final String id;
        final boolean byDefault;

        Key(String id, boolean byDefault) { this.id = id; this.byDefault = byDefault; }

        @Override public String toString() { return id; }
    }

    /** The kind of a switch rule. */
    public static final class BooleanValue {}
}
