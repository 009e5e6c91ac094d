// Stand-in for Epic Fight's item capability presets for vanilla items (yesman.epicfight.world.capabilities.item; host class; not the real source).
package yesman.epicfight.world.capabilities.item;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.ColliderPreset;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.WeaponInnateSkill;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The capabilities of vanilla items, told apart by item id: *_sword, *_axe, trident, *_pickaxe,
 * *_shovel, *_hoe are weapons, shield is a shield, an empty hand is a fist, anything else EMPTY.
 */
public final class VanillaWeapons {
    private static final WeaponInnateSkill SWORD_SKILL = innate("sword_innate", Animations.SWORD_INNATE);
    private static final WeaponInnateSkill DUAL_SWORD_SKILL = innate("sword_dual_innate", Animations.SWORD_DUAL_INNATE);
    private static final WeaponInnateSkill AXE_SKILL = innate("axe_innate", Animations.AXE_INNATE);
    private static final WeaponInnateSkill SPEAR_SKILL = innate("spear_innate", Animations.SPEAR_INNATE);

    public static final WeaponCapability FIST = weapon(CapabilityItem.WeaponCategories.FIST, p -> CapabilityItem.Styles.ONE_HAND,
            Map.of(CapabilityItem.Styles.COMMON, Animations.FIST_COMBO), Map.of(), 0.0, 0.0, 0.3, 1.0);
    /** A sword is held two-handed (dual) when the off hand holds a sword too. */
    public static final WeaponCapability SWORD = weapon(CapabilityItem.WeaponCategories.SWORD,
            p -> of(p.getOriginal().m_21120_(InteractionHand.OFF_HAND)).getWeaponCategory() == CapabilityItem.WeaponCategories.SWORD
                    ? CapabilityItem.Styles.TWO_HAND : CapabilityItem.Styles.ONE_HAND,
            Map.of(CapabilityItem.Styles.ONE_HAND, Animations.SWORD_COMBO, CapabilityItem.Styles.TWO_HAND, Animations.SWORD_DUAL_COMBO),
            Map.of(CapabilityItem.Styles.ONE_HAND, s -> SWORD_SKILL, CapabilityItem.Styles.TWO_HAND, s -> DUAL_SWORD_SKILL),
            0.2, 0.0, 0.5, 1.0);
    public static final WeaponCapability AXE = weapon(CapabilityItem.WeaponCategories.AXE, p -> CapabilityItem.Styles.ONE_HAND,
            Map.of(CapabilityItem.Styles.COMMON, Animations.AXE_COMBO), Map.of(CapabilityItem.Styles.COMMON, s -> AXE_SKILL),
            -0.1, 10.0, 1.2, 1.0);
    public static final WeaponCapability SPEAR = weapon(CapabilityItem.WeaponCategories.SPEAR, p -> CapabilityItem.Styles.TWO_HAND,
            Map.of(CapabilityItem.Styles.TWO_HAND, Animations.SPEAR_COMBO), Map.of(CapabilityItem.Styles.TWO_HAND, s -> SPEAR_SKILL),
            -0.2, 5.0, 0.8, 3.0);
    public static final WeaponCapability PICKAXE = tool(CapabilityItem.WeaponCategories.PICKAXE);
    public static final WeaponCapability SHOVEL = tool(CapabilityItem.WeaponCategories.SHOVEL);
    public static final WeaponCapability HOE = tool(CapabilityItem.WeaponCategories.HOE);
    public static final CapabilityItem SHIELD = new CapabilityItem(CapabilityItem.WeaponCategories.SHIELD, ColliderPreset.FIST);

    private VanillaWeapons() {}

    /**
     * Items are told apart only by the suffix of their registry id in this stub, whereas Epic
     * Fight assigns item capabilities from registered presets and data-pack weapon files.
     */
    public static CapabilityItem of(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return FIST;
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        if (path.endsWith("sword")) return SWORD;
        if (path.endsWith("pickaxe")) return PICKAXE;
        if (path.endsWith("axe")) return AXE;
        if (path.equals("trident")) return SPEAR;
        if (path.endsWith("shovel")) return SHOVEL;
        if (path.endsWith("hoe")) return HOE;
        if (path.equals("shield")) return SHIELD;
        return CapabilityItem.EMPTY;
    }

    public static List<Skill> innateSkills() { return List.of(SWORD_SKILL, DUAL_SWORD_SKILL, AXE_SKILL, SPEAR_SKILL); }

    private static WeaponInnateSkill innate(String name, AnimationManager.AnimationAccessor<? extends AttackAnimation> clip) {
        return new WeaponInnateSkill(new ResourceLocation("epicfight", name), 0.0F, clip);
    }

    private static WeaponCapability tool(WeaponCategory category) {
        return weapon(category, p -> CapabilityItem.Styles.ONE_HAND, Map.of(CapabilityItem.Styles.COMMON, Animations.TOOL_COMBO),
                Map.of(), 0.0, 0.0, 0.4, 1.0);
    }

    private static WeaponCapability weapon(WeaponCategory category, Function<LivingEntityPatch<?>, Style> style,
            Map<Style, List<AnimationManager.AnimationAccessor<? extends AttackAnimation>>> combos,
            Map<Style, Function<ItemStack, Skill>> skills, double speed, double negation, double impact, double strikes) {
        return new WeaponCapability(category, switch ((CapabilityItem.WeaponCategories) category) {
            case SWORD -> ColliderPreset.SWORD;
            case AXE -> ColliderPreset.AXE;
            case SPEAR -> ColliderPreset.SPEAR;
            case FIST -> ColliderPreset.FIST;
            default -> ColliderPreset.TOOLS;
        }, style, combos, skills, speed, negation, impact, strikes);
    }
}
