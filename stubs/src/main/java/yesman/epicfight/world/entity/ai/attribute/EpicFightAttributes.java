// Stand-in for Epic Fight's yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes (host class; not the real source).
package yesman.epicfight.world.entity.ai.attribute;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/** Epic Fight's combat attributes, and the ids of the modifiers a held weapon puts on them. */
public final class EpicFightAttributes {
    public static final Supplier<Attribute> WEIGHT = attribute("weight", 0.0, 0.0, 1024.0);
    public static final Supplier<Attribute> ARMOR_NEGATION = attribute("armor_negation", 0.0, 0.0, 100.0);
    public static final Supplier<Attribute> IMPACT = attribute("impact", 0.5, 0.0, 1024.0);
    public static final Supplier<Attribute> MAX_STRIKES = attribute("max_strikes", 1.0, 1.0, 1024.0);
    public static final Supplier<Attribute> STUN_ARMOR = attribute("stun_armor", 0.0, 0.0, 1024.0);
    public static final Supplier<Attribute> EXECUTION_RESISTANCE = attribute("execution_resistance", 0.0, 0.0, 10.0);
    public static final Supplier<Attribute> OFFHAND_ATTACK_SPEED = attribute("offhand_attack_speed", 4.0, 0.0, 1024.0);
    public static final Supplier<Attribute> OFFHAND_MAX_STRIKES = attribute("offhand_max_strikes", 1.0, 1.0, 1024.0);
    public static final Supplier<Attribute> OFFHAND_ARMOR_NEGATION = attribute("offhand_armor_negation", 0.0, 0.0, 100.0);
    public static final Supplier<Attribute> OFFHAND_IMPACT = attribute("offhand_impact", 0.5, 0.0, 1024.0);

    public static final UUID ATTACK_SPEED_MODIFIER = id("attack_speed");
    public static final UUID ARMOR_NEGATION_MODIFIER = id("armor_negation");
    public static final UUID IMPACT_MODIFIER = id("impact");
    public static final UUID MAX_STRIKE_MODIFIER = id("max_strikes");

    /**
     * Each supplier returns one attribute built here and never registered, unlike Epic Fight,
     * whose attributes are registry objects filled when Forge registers attributes.
     */
    private static Supplier<Attribute> attribute(String name, double base, double min, double max) {
        Attribute a = new RangedAttribute("attribute.name.epicfight." + name, base, min, max);
        return () -> a;
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("epicfight:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private EpicFightAttributes() {}
}
