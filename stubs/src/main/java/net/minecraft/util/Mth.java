// Stand-in for Minecraft's net.minecraft.util.Mth (host class; not the real source).
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {}

    /**
     * These use exact Math.sin and Math.cos, while Minecraft's Mth reads a precomputed sine table,
     * so results may differ in the last bits.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float sin(float a) { return m_14031_(a); }
    public static float cos(float a) { return m_14089_(a); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static int floor(double v) { return m_14107_(v); }
    public static int ceil(double v) { return m_14165_(v); }

    public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int clamp(int v, int lo, int hi) { return m_14045_(v, lo, hi); }
    public static float clamp(float v, float lo, float hi) { return m_14036_(v, lo, hi); }
    public static double clamp(double v, double lo, double hi) { return m_14008_(v, lo, hi); }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static double atan2(double y, double x) { return m_14136_(y, x); }

    /** wrapDegrees: into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static float wrapDegrees(float deg) { return m_14177_(deg); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
}
