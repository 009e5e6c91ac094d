// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (host class; not the real source).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The dist this process runs as; the launcher sets it before the mod is constructed. */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
