// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (host class; not the real source).
package net.minecraft.world.level.block;

/** The sound set of a block: only its volume and pitch are kept. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0f, 1.0f);
    /** Soil (gravelly) sounds. */
    public static final SoundType f_56739_ = new SoundType(1.0f, 1.0f);
    /** Wool sounds. */
    public static final SoundType f_56745_ = new SoundType(1.0f, 1.0f);
    /** Wood sounds. */
    public static final SoundType f_56736_ = new SoundType(1.0f, 1.0f);

    final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
