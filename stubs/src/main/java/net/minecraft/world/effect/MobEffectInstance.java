// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (host class; not the real source).
package net.minecraft.world.effect;

/** An effect on an entity: ticks down each tick; a duration of -1 never ends. */
public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect getEffect() { return effect; }
    public int m_19557_() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean m_267577_() { return duration == -1; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        if (m_267577_()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
