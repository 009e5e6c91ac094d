// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (host class; not the real source).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome; this host keeps only its temperature. */
public class Biome {
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }

    /** coldEnoughToSnow: cold enough at this height for snow to lie. */
    public boolean m_198904_(BlockPos pos) {
        float t = temperature - Math.max(0, pos.m_123342_() - 80) * 0.00125f;
        return t < 0.15f;
    }
}
