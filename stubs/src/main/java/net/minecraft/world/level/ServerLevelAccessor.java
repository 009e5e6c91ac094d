// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor (host interface; not the real source).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A level accessor on the server side, which knows its ServerLevel. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

}
