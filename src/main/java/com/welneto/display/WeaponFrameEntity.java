package com.welneto.display;

import com.welneto.registry.InvaderEntities;
import com.welneto.registry.InvaderItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An item frame two blocks wide and one block high, hung on a wall. On the
 * server it replaces itself with a vanilla item frame.
 */
public final class WeaponFrameEntity extends ItemFrame {
    /**
     * Constructor used when the entity type spawns or loads the frame; the anchor and facing are
     * filled in later.
     */
    public WeaponFrameEntity(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /**
     * Places a new frame at the given anchor cell, facing away from the wall.
     */
    public WeaponFrameEntity(Level level, BlockPos pos, Direction facing) {
        super(InvaderEntities.WEAPON_FRAME.get(), level, pos, facing);
    }

    /** Centre of the hitbox: the anchor moved back towards the wall and half a block sideways. */
    private static Vec3 centre(BlockPos anchor, Direction facing) {
        return Vec3.m_82512_(anchor)
                .m_231075_(facing, -0.375)
                .m_231075_(facing.m_122428_(), 0.5);
    }

    /**
     * Full box sizes: 0.1875 deep along the facing axis, 2.0 along the wall and 1.0 high, matching
     * the 32 by 16 displayed size.
     */
    private static AABB bounds(BlockPos anchor, Direction facing) {
        return AABB.m_165882_(
                centre(anchor, facing),
                facing.m_122434_() == Direction.Axis.X ? 0.1875 : 2.0,
                1.0,
                facing.m_122434_() == Direction.Axis.Z ? 0.1875 : 2.0);
    }

    @Override
    public int m_7076_() {
        return 32; // displayed width, in 1/16ths
    }

    @Override
    public int m_7068_() {
        return 16; // displayed height, in 1/16ths
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        // Exact inverse of centre(): adding 0.375 along the facing and -0.5 sideways turns the
        // centre back into the anchor cell. If the two offsets stop matching, the anchor drifts
        // each time a position is set.
        if (f_31699_ != null && f_31699_.m_122434_().m_122479_()) {
            BlockPos anchor = BlockPos.m_274446_(new Vec3(x, y, z).m_231075_(f_31699_, 0.375).m_231075_(f_31699_.m_122428_(), -0.5));
            this.f_31698_ = anchor;
            m_7087_();
            this.f_19812_ = true;
            return;
        }
        super.m_6034_(x, y, z);
    }

    /**
     * On walls, places the entity at the centre of the two cells and gives it the
     * two-block-wide bounding box.
     */
    @Override
    protected void m_7087_() {
        // Only wall facings are handled here; floor and ceiling facings leave position and box
        // unchanged.
        if (f_31699_ != null && f_31699_.m_122434_().m_122479_()) {
            Vec3 c = centre(this.f_31698_, f_31699_);
            m_20343_(c.f_82479_, c.f_82480_, c.f_82481_);
            m_20011_(bounds(this.f_31698_, f_31699_));
            return;
        }
    }

    @Override
    public boolean m_7088_() {
        // Floor and ceiling facings never survive.
        if (!f_31699_.m_122434_().m_122479_() || !m_9236_().m_45786_(this)) {
            return false;
        }
        // Both wall blocks behind the two cells must be sturdy, and no other frame may overlap.
        for (int i = 0; i < 2; i++) {
            // Cell i along the wall, one block back from the anchor side, for i = 0 and 1.
            BlockPos behind = f_31698_.m_121945_(f_31699_.m_122424_()).m_5484_(f_31699_.m_122428_(), i);
            if (!m_9236_().m_8055_(behind).m_60783_(m_9236_(), behind, f_31699_)) {
                return false;
            }
        }
        return m_9236_().m_6249_(this, m_20191_(), f_31697_).isEmpty();
    }

    @Override
    protected ItemStack m_142590_() {
        return new ItemStack(InvaderItems.WEAPON_FRAME.get());
    }

    @Override
    public ItemStack m_142340_() {
        return m_142590_();
    }

    /**
     * Server side: tries the anchor cell and one cell to either side along the
     * wall, and at the first place a vanilla item frame fits, replaces this
     * entity with one carrying over its state. If none fits, drops the contents
     * and an item frame.
     */
    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        if (m_213877_()) {
            return;
        }
        // Order 0, 1, -1: first the anchor, then the frame's second cell, then the cell on the
        // other side of the anchor.
        for (int shift : new int[] {0, 1, -1}) {
            BlockPos shifted = this.f_31698_.m_5484_(f_31699_.m_122428_(), shift);
            ItemFrame candidate = new ItemFrame(m_9236_(), shifted, f_31699_);
            BlockPos behind = shifted.m_121945_(f_31699_.m_122424_());
            // Same rules as the wide frame's own survival check, applied to a one-cell frame. This
            // entity is excluded from the overlap test, so it never blocks its own replacement.
            boolean free = m_9236_().m_8055_(behind).m_60783_(m_9236_(), behind, f_31699_)
                    && m_9236_().m_45786_(candidate)
                    && m_9236_().m_6249_(this, candidate.m_20191_(), f_31697_).isEmpty();
            if (free) {
                // Carry the frame's state over to the replacement.
                CompoundTag oldTag = this.m_20240_(new CompoundTag());
                CompoundTag newTag = candidate.m_20240_(new CompoundTag());
                // Only these keys move over; everything else keeps the new frame's defaults.
                for (String key : new String[] {"Item", "ItemDropChance", "Invisible",
                        "Invulnerable", "Fixed", "CustomName", "Tags"}) {
                    if (!oldTag.m_128441_(key)) {
                        continue;
                    }
                    newTag.m_128365_(key, oldTag.m_128423_(key).m_6426_());
                }
                // Shift the item rotation back by one step.
                newTag.m_128344_("ItemRotation", (byte) ((m_31823_() + 7) % 8));
                candidate.m_20258_(newTag);
                // Removed before the spawn attempt, so at most one of the two frames stays in the
                // world.
                this.m_146870_();
                if (!m_9236_().m_7967_(candidate)) {
                    // Spawn failed: drop the contents and an item frame.
                    if (!m_31822_().m_41619_()) {
                        m_19983_(m_31822_().m_41777_());
                    }
                    m_19983_(new ItemStack(Items.f_42617_));
                }
                return;
            }
        }
        // No room at all: drop the contents and an item frame.
        if (!m_31822_().m_41619_()) {
            m_19983_(m_31822_().m_41777_());
        }
        m_19983_(new ItemStack(Items.f_42617_));
        this.m_146870_();
    }
}
