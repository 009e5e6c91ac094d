// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame (host class; not the real source).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A frame on a wall holding one item at one of eight rotations. Using it puts the held item in
 *  (one of it) or turns the item; a hit takes the item out, the next hit breaks the frame. */
public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.f_41583_;
    private int rotation;
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction facing) {
        super(type, level, pos);
        setDirection(facing);
    }

    public ItemFrame(Level level, BlockPos pos, Direction facing) { this(EntityType.ITEM_FRAME, level, pos, facing); }

    @Override public int m_7076_() { return 12; }
    @Override public int m_7068_() { return 12; }

    public ItemStack m_31822_() { return item; }
    public void setItem(ItemStack stack) {
        item = stack.m_41619_() ? ItemStack.f_41583_ : stack;
        rotation = 0;
    }
    public int m_31823_() { return rotation; }
    public void setRotation(int rotation) { this.rotation = Math.floorMod(rotation, 8); }

    /** getFrameItemStack */
    protected ItemStack m_142590_() { return new ItemStack(Items.f_42617_); }

    @Override
    public ItemStack m_142340_() { return item.m_41619_() ? m_142590_() : item.m_41777_(); }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (fixed) return InteractionResult.PASS;
        if (item.m_41619_()) {
            if (held.m_41619_() || isRemoved()) return InteractionResult.PASS;
            ItemStack one = held.m_41777_();
            one.m_41764_(1);
            setItem(one);
            if (!player.isCreative()) held.m_41774_(1);
            playSound(SoundEvents.f_12635_, 1.0F, 1.0F);
        } else {
            // Minecraft plays the rotate sound here, but this stub turns the item silently.
            setRotation(rotation + 1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A fixed frame ignores every hit in this stub, while Minecraft still lets a creative
        // player or invulnerability-bypassing damage break it.
        if (fixed || isInvulnerableTo(source)) return false;
        if (!item.m_41619_()) {
            if (!m_9236_().f_46443_) dropContents(source.getEntity(), false);
            return true;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void dropItem(Entity breaker) { dropContents(breaker, true); }

    private void dropContents(Entity breaker, boolean withFrame) {
        // Unlike Minecraft, drops here ignore the doEntityDrops game rule and the item drop
        // chance.
        if (!(breaker instanceof Player player && player.isCreative())) {
            if (withFrame) spawnAtLocation(m_142590_());
            if (!item.m_41619_()) spawnAtLocation(item.m_41777_());
        }
        setItem(ItemStack.f_41583_);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (f_31699_ != null) tag.m_128405_("Facing", f_31699_.m_122416_());
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
            tag.m_128344_("ItemRotation", (byte) rotation);
            // This value is always 1 here and is never read back, whereas Minecraft saves the
            // frame's own drop chance.
            tag.m_128350_("ItemDropChance", 1.0F);
        }
        tag.m_128379_("Fixed", fixed);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        item = tag.m_128441_("Item") ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
        rotation = Math.floorMod(tag.m_128451_("ItemRotation"), 8);
        fixed = tag.m_128471_("Fixed");
        setDirection(Direction.m_122407_(tag.m_128451_("Facing")));
    }
}
