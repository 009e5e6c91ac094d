// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes (host class; not the real source).
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Damage type keys, and the damage types behind them. */
public class DamageTypes {
    /**
     * The stub keeps its own key-to-type table, while in Minecraft these fields are keys only and
     * the types come from the data-driven damage type registry.
     */
    static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> FALL = key("fall", "fall");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> THROWN = key("thrown", "thrown");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball");
    public static final ResourceKey<DamageType> OUT_OF_WORLD = key("out_of_world", "outOfWorld");
    /** A kind a raised guard never blocks (pvp/Guard). */
    public static final ResourceKey<DamageType> f_268515_ = key("thorns", "thorns");

    private static ResourceKey<DamageType> key(String id, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation(id));
        TYPES.put(key, new DamageType(msgId));
        return key;
    }
}
