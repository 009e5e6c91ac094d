// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (host class; not the real source).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns, counted in the player's own ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tickCount;

    /** addCooldown */
    public void m_41524_(Item item, int ticks) { until.put(item, tickCount + ticks); }

    /** removeCooldown */
    public void m_41527_(Item item) { until.remove(item); }

    public boolean isOnCooldown(Item item) { return remaining(item) > 0; }

    public int remaining(Item item) {
        Integer end = until.get(item);
        return end == null ? 0 : Math.max(0, end - tickCount);
    }

    /** Called once per player tick. */
    public void tick() {
        tickCount++;
        until.values().removeIf(end -> end <= tickCount);
    }
}
