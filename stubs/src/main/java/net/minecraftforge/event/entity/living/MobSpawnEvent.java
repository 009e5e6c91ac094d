// Stand-in for Forge's net.minecraftforge.event.entity.living.MobSpawnEvent (host class; not the real source).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Events about a mob being spawned at a position. */
public class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final double x, y, z;
    private final MobSpawnType spawnType;

    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public MobSpawnType getSpawnType() { return spawnType; }

    /** Whether the spot is fit: DENY refuses it, ALLOW forces it, DEFAULT leaves the mob's own check. */
    @Event.HasResult
    public static class PositionCheck extends MobSpawnEvent {
        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), spawnType);
        }
    }

    /** Before the mob's finalizeSpawn runs; cancelling skips it, a cancelled spawn is not added at all. */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
            super(mob, level, x, y, z, spawnType);
        }

        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

        public boolean isSpawnCancelled() { return spawnCancelled; }
    }
}
