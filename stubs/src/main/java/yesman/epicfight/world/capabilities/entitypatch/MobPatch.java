// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.MobPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;

/** The patch of a mob: it belongs to a faction. */
public abstract class MobPatch<T extends Mob> extends LivingEntityPatch<T> {
    protected final Factions faction;

    protected MobPatch(Factions faction) { this.faction = faction; }

    public Factions getFaction() { return faction; }
}
