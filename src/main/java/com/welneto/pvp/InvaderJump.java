package com.welneto.pvp;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** A scripted jump: a short wind-up, an eased rise to a fixed peak, a brief hang under reduced
*  gravity, and an air-control curve that keeps the launch momentum through attacks. */
public final class InvaderJump {
    private static final double VANILLA_GRAVITY = 0.08;
    /**
     * A value of -1 means no scripted rise. Ticks run at 20 a second, as tick / 20f shows.
     */
    private int tick = -1;
    private boolean springPending, flight;
    private double launchX, launchZ, lastDy;
    private boolean swingCompressed;
    private double swingCap = -1;
    private int startedAt;

    public boolean active() { return tick >= 0 || flight || springPending; }
    /**
     * With a 0.10 wind-up, ticks 0 to 2 count as winding up.
     */
    public boolean windingUp() { return tick >= 0 && tick * 0.05f <= windup() + 1e-4f; }
    public int startedAt() { return startedAt; }

    /**
     * This only captures the launch and restarts the count. Motion is untouched until tick runs.
     */
    public void press(Mob body, boolean sprinting, int now) {
        Vec3 v = body.m_20184_();
        double[] l = shape(body.m_146908_(), v.f_82479_, v.f_82481_, sprinting);
        launchX = l[0]; launchZ = l[1];
        tick = 0; springPending = false; flight = false; swingCompressed = false;
        swingCap = -1; lastDy = 0; startedAt = now;
    }

    public void cancel() { tick = -1; springPending = false; flight = false; swingCompressed = false; swingCap = -1; }

    /** Advances the jump by one tick.  {@code inAttackParry}: the body is swinging this tick;
     *  {@code jumping}: the jump key is still held. */
    public void tick(Mob body, boolean inAttackParry, boolean jumping) {
        boolean grounded = body.m_20096_();
        boolean restrained = body.m_20069_() || body.m_20077_() || body.m_6147_() || body.m_20159_();
        // Once airborne after the wind-up, apply the launch velocity unless the body already
        // moves faster, and hand over to air control.
        if (springPending && tick > 0 && !grounded) {
            springPending = false;
            Vec3 v0 = body.m_20184_();
            double carrySpeed = Math.sqrt(v0.f_82479_ * v0.f_82479_ + v0.f_82481_ * v0.f_82481_);
            double launchSpeed = Math.sqrt(launchX * launchX + launchZ * launchZ);
            // The launch replaces horizontal motion only when it is not slower. Vertical motion is
            // kept.
            if (launchSpeed >= carrySpeed) {
                body.m_20334_(launchX, v0.f_82480_, launchZ);
                body.f_19812_ = true;
            }
            flight = true;
        } else if (flight) {
            // Flight outlives the scripted rise. It ends on landing only once tick is back to -1,
            // or at once when restrained.
            if ((grounded && tick < 0) || restrained) {
                flight = false; swingCompressed = false; swingCap = -1;
            } else if (!grounded) {
                fly(body, inAttackParry, jumping);
            }
        }
        if (tick < 0) return;
        // A restraint cancels everything, including a pending spring and flight.
        if (restrained) { cancel(); return; }
        float t0 = tick / 20f, t1 = (tick + 1) / 20f;
        // With wind-up 0.10, rise 0.30 and hang 0.05, the last scripted tick is 8 (t1 = 0.45).
        // Landing ends the jump from tick 4, which leaves one tick after the wind-up to leave the
        // ground.
        float ascent = windup() + rise(), end = ascent + hang();
        // stop after the hang, or on landing once the wind-up is past
        if (t1 > end + 1e-4f || (grounded && t0 > windup() + 0.05f + 1e-4f)) { tick = -1; springPending = false; return; }
        float riseEnd = windup() + rise();
        double dy;
        // On those values, from tick 8 each tick sinks 0.08 × 0.25 = 0.02 more than the last.
        if (t0 >= riseEnd - 1e-4f) {
            // past the rise: sink under the reduced hang gravity
            dy = lastDy - VANILLA_GRAVITY * hangGravity();
        } else {
            // Height is 0 through the wind-up, so dy is 0 until the rise begins.
            dy = height(t1) - height(t0);
        }
        // The spring is armed on the tick whose span crosses the wind-up end, tick 2 for 0.10. It
        // fires on a later airborne tick.
        if (t0 <= windup() + 1e-4f && t1 > windup() + 1e-4f) springPending = true;
        Vec3 v = body.m_20184_();
        body.m_20334_(v.f_82479_, dy, v.f_82481_);
        body.f_19812_ = true;
        // no fall distance builds up while the jump drives the vertical motion
        body.f_19789_ = 0f;
        lastDy = dy;
        ++tick;
    }

    private void fly(Mob body, boolean inAttackParry, boolean jumping) {
        Vec3 v = body.m_20184_();
        double drag = airDrag();
        // Drag is applied as a ratio to 0.91, so 0.97 scales speed by about 1.066 per tick.
        double a = v.f_82479_ * (drag / 0.91);
        double b = v.f_82481_ * (drag / 0.91);
        double sp = Math.sqrt(a * a + b * b);
        double launch = Math.sqrt(launchX * launchX + launchZ * launchZ);
        // On the first swing tick, the launch and the current speed each pass through knee once.
        // That cap then holds for the whole swing.
        if (inAttackParry && !swingCompressed) {
            swingCompressed = true;
            swingCap = knee(launch);
            if (sp > 1e-6) {
                double cap = knee(sp);
                a *= cap / sp; b *= cap / sp; sp = cap;
            }
        } else if (!inAttackParry) {
            swingCompressed = false; swingCap = -1;
        }
        double attackCap = swingCap >= 0 ? swingCap : launch;
        // Outside a swing the cap is the larger of launch and airMaxSpeed. Inside a swing the
        // compressed launch takes launch's place.
        double cap = inAttackParry ? Math.max(attackCap, airMaxSpeed()) : Math.max(launch, airMaxSpeed());
        if (sp > cap && sp > 1e-6) { a *= cap / sp; b *= cap / sp; sp = cap; }
        // Holding jump during a swing adds 0.0196 along the motion after capping, so speed can end
        // that much above the cap.
        if (inAttackParry && jumping && sp > 1e-6) {
            a += (a / sp) * 0.0196; b += (b / sp) * 0.0196;
        }
        body.m_20334_(a, v.f_82480_, b);
        body.f_19812_ = true;
    }

    /** Launch velocity from the current horizontal motion: the forward and sideways parts are
     *  scaled separately, then the result is capped.  {@code sprinting} picks the forward scale. */
    private static double[] shape(float yaw, double rx, double rz, boolean sprinting) {
        float rad = yaw * 0.017453292f;
        double fx = -Mth.m_14031_(rad), fz = Mth.m_14089_(rad);
        // f is the motion along (fx, fz) and lx, lz is what remains. The two parts are scaled
        // separately.
        double f = rx * fx + rz * fz;
        double lx = rx - f * fx, lz = rz - f * fz;
        double forwardScale = sprinting
                ? ErBridge.jump("jumpSprintMomentum", 1.30)
                : ErBridge.jump("jumpWalkMomentum", 1.30);
        double lateralScale = ErBridge.jump("jumpSideMomentum", 1.60);
        double x = f * forwardScale * fx + lx * lateralScale;
        double z = f * forwardScale * fz + lz * lateralScale;
        double s = Math.sqrt(x * x + z * z);
        double carry = ErBridge.jump("jumpCarryCap", 0.20);
        // Sprinting straight ahead at 0.2 scales to 0.26, and that is capped to 0.20.
        if (s > carry) { x *= carry / s; z *= carry / s; }
        return new double[] { x, z };
    }

    /** Speed above the knee is scaled down by the excess factor; below it passes unchanged. */
    private static double knee(double s) {
        double threshold = ErBridge.jump("jumpAttackKnee", 0.153);
        // With a knee of 0.153 and an excess of 0.50, a speed of 0.2 becomes 0.153 + 0.5 × 0.047 =
        // 0.1765.
        return s <= threshold ? s
                : threshold + ErBridge.jump("jumpAttackExcess", 0.50) * (s - threshold);
    }

    /** Feet height during the wind-up and the eased rise, held at the peak afterwards. */
    private static float height(float t) {
        float delay = windup(), rise = rise();
        if (t <= delay) return 0f;
        float rt = t - delay;
        if (rt >= rise) return peak();
        float u = 1f - rt / rise;
        // This eases out, flattening at the peak. Halfway through the rise gives 0.75 × 1.32 =
        // 0.99.
        return peak() * (1f - u * u);
    }

    /** Seconds after the press until the feet reach height y on the way up, or infinity if the
     *  jump never gets that high. */
    public static float secondsToHeight(double y) {
        double p = peak();
        // This inverts height: 0.99 gives u = 0.5, so 0.10 + 0.5 × 0.30 = 0.25 seconds. A y
        // exactly at the peak also returns infinity.
        if (y <= 0) return windup();
        if (y >= p) return Float.POSITIVE_INFINITY;
        double u = Math.sqrt(1.0 - y / p);
        return windup() + (float) ((1.0 - u) * rise());
    }

    /** Feet height s seconds after the press: the rise curve, then the hang, then vanilla gravity
     *  and drag, never below the ground. */
    public static double feetHeight(double s) {
        if (s <= windup() + rise()) return height((float) s);
        double y = peak(), vy = 0;
        double past = s - windup() - rise();
        int ticks = (int) Math.floor(past * 20);
        double frac = past * 20 - ticks;
        int hangTicks = Math.round(hang() * 20);
        for (int i = 0; i <= ticks; ++i) {
            // Hang ticks use reduced gravity without drag, and later ticks use full gravity and
            // 0.98 drag. The last partial tick is interpolated linearly.
            vy = i < hangTicks ? vy - VANILLA_GRAVITY * hangGravity() : (vy - VANILLA_GRAVITY) * 0.98;
            double next = y + vy;
            if (i == ticks) { y += vy * frac; break; }
            y = next;
            // The simulation stops as soon as the feet reach the ground.
            if (y <= 0) return 0;
        }
        return Math.max(0, y);
    }

    public static float apexSeconds() { return windup() + rise(); }

    private static double hangGravity() { return ErBridge.jump("jumpHangGravity", 0.25); }

    private static float peak() { return (float) ErBridge.jump("jumpPeak", 1.32); }
    private static float windup() {
        return (float) ErBridge.jump("jumpWindupSeconds", 0.10);
    }
    private static float rise() {
        return (float) ErBridge.jump("jumpRiseSeconds", 0.30);
    }
    private static float hang() {
        return (float) ErBridge.jump("jumpHangSeconds", 0.05);
    }
    private static double airDrag() {
        return ErBridge.jump("jumpAirDrag", 0.97);
    }
    private static double airMaxSpeed() {
        return ErBridge.jump("jumpAirControlMaxSpeed", 0.12);
    }
}
