// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl (host class; not the real source).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Turns a wanted position or a strafe request into the mob's yaw, speed and walking input. */
public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob f_24974_;
    protected double wantedX, wantedY, wantedZ;
    protected double f_24978_;
    protected float f_24979_, f_24980_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public boolean hasWanted() { return f_24981_ == Operation.MOVE_TO; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z;
        f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void strafe(float forward, float right) {
        f_24981_ = Operation.STRAFE;
        f_24979_ = forward;
        f_24980_ = right;
        f_24978_ = 0.25;
    }

    private float speed() { return (float) (f_24978_ * f_24974_.getAttributeValue(Attributes.f_22279_)); }

    public void m_8126_() {
        Mob mob = f_24974_;
        // Minecraft scales these inputs by the speed and checks that the strafe spot is walkable;
        // this stub only normalizes them.
        if (f_24981_ == Operation.STRAFE) {
            float forward = f_24979_, right = f_24980_;
            float length = (float) Math.sqrt(forward * forward + right * right);
            if (length > 1.0F) { forward /= length; right /= length; }
            mob.setSpeed(speed());
            mob.m_21564_(forward);
            mob.m_21570_(right);
            f_24981_ = Operation.WAIT;
        } else if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) { mob.m_21564_(0.0F); return; }
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed(speed());
            // Minecraft also jumps when the block the mob stands in rises above its feet; this
            // stub tests step height only.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            mob.setSpeed(speed());
            if (mob.onGround()) f_24981_ = Operation.WAIT;
        } else {
            mob.m_21564_(0.0F);
        }
    }

    protected static float rotlerp(float from, float to, float max) {
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -max, max);
    }
}
