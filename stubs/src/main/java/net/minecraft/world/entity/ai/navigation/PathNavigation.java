// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (host class; not the real source).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Walks a mob straight toward its goal: a path here is the target alone, and each tick the mob's
 *  move control is pointed at it until the mob stands within reach. */
public class PathNavigation {
    protected final Mob mob;
    @Nullable private Path path;
    private double speedModifier;
    private int reach;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /** createPath to a block, to be reached within the given distance. */
    @Nullable public Path m_7864_(BlockPos target, int accuracy) {
        reach = accuracy;
        return new Path(List.of(target), target, true);
    }
    @Nullable public Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }

    /** moveTo a path at a speed (a multiple of the movement speed). */
    public boolean m_26536_(@Nullable Path path, double speed) {
        this.path = path;
        if (path == null) return false;
        this.speedModifier = speed;
        return true;
    }
    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_26524_(x, y, z, 1), speed); }
    public boolean m_5624_(Entity entity, double speed) { return m_26536_(m_7864_(entity.blockPosition(), 1), speed); }

    @Nullable public Path m_26570_() { return path; }
    @Nullable public Path getPath() { return m_26570_(); }
    public boolean m_26571_() { return path == null || path.isDone(); }
    public boolean isDone() { return m_26571_(); }
    public boolean m_26572_() { return !isDone(); }
    public boolean isInProgress() { return m_26572_(); }
    public void m_26573_() { path = null; }
    public void stop() { m_26573_(); }

    public void tick() {
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        double dx = next.f_82479_ - mob.getX(), dz = next.f_82481_ - mob.getZ();
        double close = Math.max(0.5, mob.getBbWidth() / 2.0) + reach;
        if (dx * dx + dz * dz < close * close && Math.abs(next.f_82480_ - mob.getY()) < 1.5) {
            path.advance();
            if (isDone()) { stop(); return; }
            next = path.getNextEntityPos(mob);
        }
        mob.getMoveControl().setWantedPosition(next.f_82479_, next.f_82480_, next.f_82481_, speedModifier);
    }
}
