// Stand-in for Minecraft's net.minecraft.world.entity.monster.Husk (host class; not the real source).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A desert zombie. */
public class Husk extends Zombie {
    public Husk(EntityType<? extends Husk> type, Level level) { super(type, level); }
}
