// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (host class; not the real source).
package net.minecraft.world.damagesource;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of damage: its message id and the damage type tags it belongs to (none unless a stand-in adds one). */
public class DamageType {
    private final String msgId;
    final Set<TagKey<DamageType>> tags = new HashSet<>();

    public DamageType(String msgId) { this.msgId = msgId; }

    public String msgId() { return msgId; }
}
