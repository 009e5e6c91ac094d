package com.welneto.item;

import com.welneto.client.LookFinishes;
import com.welneto.client.LookModels;
import com.welneto.invader.LookWeight;
import com.welneto.invader.Looks;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * One piece of a Tough Look set. Its material follows the set's weight from {@link Looks#weightOf}; a set without a
 * weight gets the inert {@link LookMaterial}.
 */
public class LookArmourItem extends ArmorItem {

    /** The material of a look without a weight — no durability, no armour. */
    public enum LookMaterial implements ArmorMaterial {
        INSTANCE;
        /**
         * With zero durability and zero defence, the piece never wears out and gives no
         * protection.
         */
        @Override public int m_266425_(Type type) { return 0; }
        @Override public int m_7366_(Type type) { return 0; }
        @Override public int m_6646_() { return 0; }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11675_; }
        /**
         * An empty repair ingredient means nothing can repair this material.
         */
        @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
        @Override public String m_6082_() { return "bks_invaders:look"; }
        @Override public float m_6651_() { return 0f; }
        @Override public float m_6649_() { return 0f; }
    }

    /** A WEIGHTED look — one material per weight, so its durability bar is the look's own stats. */
    public enum Weight implements ArmorMaterial {
        LIGHT, MEDIUM, HEAVY, ULTRA;

        /**
         * Weight is mapped to LookWeight by ordinal, and materialOf maps back the same way. The
         * order of constants in both enums must match, and LookWeight needs at least as many
         * constants.
         */
        private LookWeight w() { return LookWeight.values()[ordinal()]; }

        @Override public int m_266425_(Type type) { return w().durability(piece(type)); }
        @Override public int m_7366_(Type type) { return w().armour(piece(type)); }
        @Override public int m_6646_() { return w().enchantability; }
        @Override public SoundEvent m_7344_() {
            return switch (this) {
                case LIGHT -> SoundEvents.f_11678_;
                case MEDIUM -> SoundEvents.f_11672_;
                case HEAVY -> SoundEvents.f_11677_;
                case ULTRA -> SoundEvents.f_11679_;
            };
        }
        @Override public Ingredient m_6230_() {
            // LIGHT repairs with one item and every heavier weight shares the other.
            return Ingredient.m_43929_(this == LIGHT ? Items.f_42454_ : Items.f_42416_);
        }
        // One material name per weight.
        @Override public String m_6082_() { return "bks_invaders:look_" + w().id; }
        @Override public float m_6651_() { return w().toughness; }
        @Override public float m_6649_() { return 0f; }
    }

    private final String set;

    private static int piece(Type type) {
        // The piece index passed to LookWeight runs 0..3, head to feet.
        return switch (type) { case HELMET -> 0; case CHESTPLATE -> 1; case LEGGINGS -> 2; case BOOTS -> 3; };
    }

    private static ArmorMaterial materialOf(String set) {
        LookWeight w = Looks.weightOf(set);
        // The material is fixed when the item is built. The tooltip and texture code instead ask
        // Looks for the weight each time.
        return w == null ? LookMaterial.INSTANCE : Weight.values()[w.ordinal()];
    }

    public LookArmourItem(Type type, String set) {
        // Look pieces never stack.
        super(materialOf(set), type, new Item.Properties().m_41487_(1));
        this.set = set;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        LookWeight w = Looks.weightOf(set);
        if (w == null) return; // a look without a weight gets no lore
        // A weighted helm still shows its weight line below.
        if (!Looks.HELMS.contains(set)) { // helms skip the set lore
            tooltip.add(Component.m_237115_("look.bks_invaders.set." + set).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_(w.key()).m_130940_(ChatFormatting.DARK_GRAY));
    }

    public String set() { return set; }

    // The wearer's model comes from {@link LookModels}.
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot armorSlot, HumanoidModel<?> original) {
                return LookModels.modelFor(set, armorSlot, original);
            }
        });
    }

    /** The wearer's chosen detail finish, ""/absent when stock. Shared across every look piece. */
    public static final String TAG_FINISH = "bks_finish";

    public static String finishOf(ItemStack stack) { return stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_(TAG_FINISH); }

    public static void setFinish(ItemStack stack, String finish) { stack.m_41784_().m_128359_(TAG_FINISH, finish); }

    /** The wearer's chosen team colour (a paint id), ""/absent when stock — the secondary palette. */
    public static final String TAG_TEAM = "bks_team";

    public static String teamOf(ItemStack stack) { return stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_(TAG_TEAM); }

    public static void setTeam(ItemStack stack, @Nullable String team) {
        // An empty or null team removes the key. This never creates a tag on an untagged stack.
        if (team == null || team.isEmpty()) { if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_TEAM); }
        else stack.m_41784_().m_128359_(TAG_TEAM, team);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The finish is applied on top of whichever base texture the slot and team pick.
        return LookFinishes.texture(baseTexture(stack, slot), finishOf(stack)).toString();
    }

    // A SCULPTED set ({@link Looks#SCULPTED}) has one texture, stock or per team (team/{set}_{team}.png). Otherwise a
    // team colour picks the team texture for every slot but the legs, and the rest wear the stock {set}_layer_1/2.png.
    private String baseTexture(ItemStack stack, EquipmentSlot slot) {
        // Team paint is ignored for an unweighted look even when the stack carries one.
        String team = Looks.weightOf(set) == null ? "" : teamOf(stack); // a look without a weight wears no team paint
        String dir = "bks_invaders:textures/models/armor/look/";
        // Example: set "s", team "t" gives sculpt/team/s_t.png, and with no team sculpt/s.png. The
        // slot is ignored.
        if (Looks.SCULPTED.contains(set)) return dir + "sculpt/" + (team.isEmpty() ? set : "team/" + set + "_" + team) + ".png";
        // Example: set "s", team "t", chest gives team/s_layer_1_t.png. Legs always fall through
        // to the stock layer 2.
        if (!team.isEmpty() && slot != EquipmentSlot.LEGS) return dir + "team/" + set + "_layer_1_" + team + ".png";
        return dir + set + "_layer_" + (slot == EquipmentSlot.LEGS ? "2" : "1") + ".png";
    }
}
