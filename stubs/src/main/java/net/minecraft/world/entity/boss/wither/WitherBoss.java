// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss (host class; not the real source).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The wither (the mod only recognises it as a boss). */
public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }
}
