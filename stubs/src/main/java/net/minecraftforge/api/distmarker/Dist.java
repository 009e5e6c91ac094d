// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (host class; not the real source).
package net.minecraftforge.api.distmarker;

/** Which side of the game this process is: a client (with a window) or a dedicated server. */
public enum Dist { CLIENT, DEDICATED_SERVER }
