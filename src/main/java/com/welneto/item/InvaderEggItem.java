package com.welneto.item;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.MadeInvaders;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A spawn-style egg: use it on a block to summon a weapon-wielding invader off that face.
 *
 * Sneak-use in the air steps the invader's tier (1..10, wrapping), flashing the new tier; the personality is
 * computed from (weapon, minds × tier).
 */
public class InvaderEggItem extends Item {

    /** NBT keys of the egg. */
    public static final String TAG_WEAPON = "weapon", TAG_FAMILY = "family", TAG_MINDS = "minds", TAG_TIER = "tier", TAG_MADE = "made";

    /**
     * An egg of a MADE invader: keyed by its name, which the server resolves to a stored character.
     */
    public static ItemStack madeEgg(Item item, String name) {
        // A made egg carries only the name. Weapon, minds and tier are absent, so the personality
        // helpers fall back to their defaults for it.
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_(TAG_MADE, name);
        return stack;
    }

    /** The made-invader name on this egg, or "" for a wild one. */
    public static String made(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // getString returns "" for a missing key, so a wild egg and an untagged stack both read as
        // "".
        return tag == null ? "" : tag.m_128461_(TAG_MADE);
    }

    public InvaderEggItem(Properties props) { super(props); }

    /** A player-keyed egg: weapon family, minds and tier. */
    public static ItemStack egg(Item item, WeaponFamily family, String minds, int tier) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_WEAPON, family.eggWeapon);
        tag.m_128359_(TAG_FAMILY, family.id());
        tag.m_128359_(TAG_MINDS, minds);
        tag.m_128405_(TAG_TIER, tier);
        return stack;
    }

    /** The collectible colour the egg carries — 'family|minds', tier excluded. Empty for an untagged egg. */
    public static String colourKey(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return "";
        // Example: family "x", minds "y" gives "x|y". Eggs that differ only in tier share a key,
        // and a tagged egg with neither field gives "|", not "".
        return tag.m_128461_(TAG_FAMILY) + "|" + tag.m_128461_(TAG_MINDS);
    }

    public static WeaponFamily family(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? WeaponFamily.OTHER : WeaponFamily.byName(tag.m_128461_(TAG_FAMILY));
    }

    /** The full personality the egg yields — the minds (shares) tempered by the tier. */
    public static Personality personality(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        String minds = tag == null ? "" : tag.m_128461_(TAG_MINDS);
        // A missing tier defaults to 5. The sneak step in the air uses the same default.
        int tier = tag != null && tag.m_128441_(TAG_TIER) ? tag.m_128451_(TAG_TIER) : 5;
        List<Personality.Share> shares = Personality.parse(minds);
        // An egg whose minds are absent or unparsable yields a pure DUELIST, matching firstMind.
        if (shares.isEmpty()) shares = List.of(new Personality.Share(Archetype.DUELIST, 1.0));
        return new Personality(shares, new Tier(tier));
    }

    /** The primary (first-listed) mind, DUELIST when there is none. */
    public static Archetype firstMind(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        List<Personality.Share> s = Personality.parse(tag == null ? "" : tag.m_128461_(TAG_MINDS));
        return s.isEmpty() ? Archetype.DUELIST : s.get(0).archetype();
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A made egg is named only by its stored name. The personality is not built for it.
        if (!made(stack).isEmpty()) return Component.m_237113_("Invader: " + made(stack));
        Personality p = personality(stack);
        return Component.m_237113_("Invader: " + p.label() + " " + p.tier + " · " + family(stack).label);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // PASS lets a plain use fall through to useOn on a block. Only a sneaking use changes the
        // tier.
        if (!player.m_6144_()) return InteractionResultHolder.m_19098_(stack); // pass to block use
        if (!level.f_46443_) {                                              // shift-use → next tier
            CompoundTag tag = stack.m_41784_();
            int t = tag.m_128441_(TAG_TIER) ? tag.m_128451_(TAG_TIER) : 5;
            // Tiers cycle 1..10. Example: 10 becomes 1, 4 becomes 5. Any stored value above 10
            // also restarts at 1.
            t = t >= 10 ? 1 : t + 1;
            tag.m_128405_(TAG_TIER, t);
            player.m_5661_(Component.m_237113_("Tier " + t).m_130940_(ChatFormatting.GOLD), true);
        }
        // The result is SUCCESS on the client and CONSUME on the server. The tier is written only
        // on the server.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // The client only reports success. The invader is built and spawned on the server.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        // The invader stands in the block next to the clicked face, not in the clicked block.
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(serverLevel); // @Nullable
        if (invader == null) return InteractionResult.FAIL;                        // guard: entity type failed to build

        Player player = context.m_43723_();
        // Adding 180 degrees turns the invader to face the player. Without a player it faces yaw
        // 0.
        float yRot = (player == null) ? 0.0F : player.m_146908_() + 180.0F;
        // Adding 0.5 centres it on the block in x and z.
        invader.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);

        CompoundTag tag = stack.m_41783_();
        String made = made(stack);
        if (!made.isEmpty()) {
            // A MADE invader: run its stored setup.
            MadeInvader mi = MadeInvaders.of(serverLevel.m_7654_()).get(made);
            if (mi == null) {
                if (player != null) player.m_5661_(Component.m_237113_("No made invader named " + made + " in this world.")
                        .m_130940_(ChatFormatting.RED), true);
                // The egg is returned unspent when the stored character is gone, and the entity is
                // never added.
                return InteractionResult.FAIL;
            }
            mi.dress(invader, serverLevel.m_213780_());
        } else {
            // A player-keyed egg: the egg's mind + tier + weapon, with a rolled name.
            String weapName = tag == null ? "" : tag.m_128461_(TAG_WEAPON);
            InvaderIdentity.Name who = InvaderIdentity.rollName(serverLevel.m_213780_());
            invader.dressAs(personality(stack), InvaderEntity.weaponNamed(weapName), who.name(), who.title(),
                    serverLevel.m_213780_());
        }
        // This runs after dressing, so the spawn finalisation sees the chosen personality and
        // weapon.
        invader.m_6518_(serverLevel, serverLevel.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, null);
        // The target is set before the entity is added to the world.
        if (player != null) invader.sendAfter(player);   // set on the user
        // If the world refuses the entity, the egg is not spent and no summon is announced.
        if (!serverLevel.m_7967_(invader)) return InteractionResult.FAIL;
        // Announce the summon.
        if (player != null) player.m_5661_(Component.m_237113_("Summoned: ").m_130940_(ChatFormatting.RED)
                .m_7220_(invader.summonDescription()), false);
        // Creative players keep the egg.
        if (player != null && !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (!made(stack).isEmpty()) {
            tooltip.add(Component.m_237113_("Made in the invader maker").m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237113_("Weapon: " + (tag == null ? "?" : tag.m_128461_(TAG_WEAPON))).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237113_("Use on a block to spawn it, sent after you.").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Sneak-use in the air: next tier.").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
