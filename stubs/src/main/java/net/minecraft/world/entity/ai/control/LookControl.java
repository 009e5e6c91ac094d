// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl (host class; not the real source).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head (and pitch) toward a point it was asked to look at, else back to its body. */
public class LookControl {
    protected final Mob mob;
    private double x, y, z;
    private float yMaxRot, xMaxRot;
    private int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        this.x = x; this.y = y; this.z = z;
        this.yMaxRot = yMax;
        this.xMaxRot = xMax;
        this.lookAtCooldown = 2;
    }

    /**
     * Minecraft zeroes the pitch at the start of each tick by default, but this stub leaves the
     * pitch wherever the last look set it.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            mob.setYHeadRot(MoveControl.rotlerp(mob.getYHeadRot(), yaw, yMaxRot));
            mob.setXRot(MoveControl.rotlerp(mob.getXRot(), pitch, xMaxRot));
        } else {
            mob.setYHeadRot(MoveControl.rotlerp(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
        }
        float off = Mth.m_14177_(mob.getYHeadRot() - mob.yBodyRot);
        if (Math.abs(off) > 75.0F) mob.setYHeadRot(mob.yBodyRot + Math.signum(off) * 75.0F);
    }
}
