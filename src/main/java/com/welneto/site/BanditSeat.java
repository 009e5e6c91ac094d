/*
 * Claims a seat marker near a home point, walks the bandit to an entry spot in front of it, then
 * places it on the seat and holds it there. seek is the driver on each call: it rechecks any held
 * seat through refresh, scans the surrounding box when none is held, and reports NONE, APPROACHING
 * or SEATED. choose sets marker, support, approach, anchor, facing and deadline together, and
 * leave clears the seat fields together, so a non-null marker means the rest are usable. surface,
 * clear and clearTransit supply the geometry checks used by both choosing and leaving.
 */
package com.welneto.site;

import com.welneto.entity.InvaderEntity;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds a real block seat and turns {@link #seated()} on only when the bandit is physically on it. */
public final class BanditSeat {
    private final InvaderEntity self;
    /**
     * Claimed marker position; null means no seat is held.
     */
    private BlockPos marker;
    /**
     * Block state found under the marker when it was chosen; refresh drops the seat once that
     * block differs.
     */
    private BlockState support;
    /**
     * Feet position in front of the seat that the bandit walks to first, and where leave puts a
     * seated bandit back.
     */
    private Vec3 approach;
    /**
     * Feet position on the seat's own top surface.
     */
    private Vec3 anchor;
    private Direction facing;
    /**
     * Value of f_19797_ before which seek skips scanning; moved 100 ahead on every scan and on
     * leave.
     */
    private int nextSearch;
    /**
     * Value of f_19797_ by which the seat must be reached, 200 after the claim; checked only while
     * not seated.
     */
    private int deadline;
    private boolean seated;

    public enum Result { NONE, APPROACHING, SEATED }

    public BanditSeat(InvaderEntity self) {
        this.self = self;
    }

    public boolean active() {
        return this.marker != null;
    }

    public boolean seated() {
        return this.seated;
    }

    /**
     * True when nothing is held. Otherwise false once the marker is unloaded, the bandit is no
     * longer alive, the support block, marker block entity or facing changed, the repeated claim
     * with the current game time fails, either position is blocked, or a seated bandit is more
     * than 0.8 blocks (0.64 squared) from the anchor.
     */
    public boolean refresh() {
        if (this.marker == null) return true;
        Level level = self.m_9236_();
        if (!level.m_46805_(this.marker) || !self.m_6084_() || !level.m_8055_(this.marker.m_7495_()).equals(this.support))
            return false;
        if (!(level.m_7702_(this.marker) instanceof SeatMarkerEntity seat)) return false;
        if (level.m_8055_(this.marker).m_61143_(SeatMarkerBlock.FACING) != this.facing) return false;
        if (!seat.claim(self.m_20148_(), level.m_46467_())) return false;
        if (!clear(this.approach) || !clear(this.anchor)) return false;
        return !this.seated || this.self.m_20182_().m_82557_(this.anchor) <= 0.64;
    }

    public Result seek(Vec3 home) {
        if (this.marker != null && !refresh()) leave();
        if (this.marker == null) {
            if (self.f_19797_ < this.nextSearch) return Result.NONE;
            this.nextSearch = self.f_19797_ + 100;
            // Without a home the bandit's own position is the centre; the box spans 8 blocks each
            // way sideways, 3 down and 4 up, 17 x 8 x 17 positions.
            BlockPos center = BlockPos.m_274446_(home == null ? self.m_20182_() : home);
            ArrayList<BlockPos> choices = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -3, -8), center.m_7918_(8, 4, 8))) {
                if (self.m_9236_().m_46805_(pos)
                        && self.m_9236_().m_7702_(pos) instanceof SeatMarkerEntity seat
                        && seat.available(self.m_20148_(), self.m_9236_().m_46467_())) {
                    choices.add(pos.m_7949_());
                }
            }
            // Candidates are tried nearest first by squared distance to the bandit, and the first
            // one choose accepts ends the loop.
            choices.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(self.m_20182_())));
            for (BlockPos pos : choices) {
                if (choose(pos)) break;
            }
            // No candidate passed, so the next try waits until nextSearch.
            if (this.marker == null) return Result.NONE;
        }
        if (this.seated) return Result.SEATED;
        if (self.f_19797_ > this.deadline) {
            leave();
            return Result.NONE;
        }
        // Farther than 0.6 blocks (0.36 squared) from the entry spot still counts as approaching.
        if (self.m_20182_().m_82557_(this.approach) > 0.36) {
            // The path is recomputed when the tick count is a multiple of 20 or when m_26571_
            // reports true; a null or incomplete path gives up the seat.
            if (self.f_19797_ % 20 == 0 || self.m_21573_().m_26571_()) {
                var path = self.m_21573_().m_26524_(this.approach.f_82479_, this.approach.f_82480_, this.approach.f_82481_, 0);
                if (path == null || !path.m_77403_()) {
                    leave();
                    return Result.NONE;
                }
                self.m_21573_().m_26536_(path, 0.8);
            }
            self.body().follow(false);
            return Result.APPROACHING;
        }
        // Within reach: navigation stops and the bandit is put exactly on the anchor with zero
        // velocity and all three rotations matching the marker's facing.
        self.m_21573_().m_26573_();
        self.body().stop();
        self.m_6034_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_);
        self.m_20256_(Vec3.f_82478_);
        self.m_146922_(this.facing.m_122435_());
        self.m_5616_(this.facing.m_122435_());
        self.m_5618_(this.facing.m_122435_());
        this.seated = true;
        return Result.SEATED;
    }

    /**
     * Accepts a marker only if the block beneath has one of four tags and no fluid, a dry clear
     * entry exists in front, the seat and the line to it are clear, a path exists unless already
     * at the entry, and the claim succeeds. The claim comes last, so a failed check never leaves
     * one held.
     */
    private boolean choose(BlockPos pos) {
        Level level = self.m_9236_();
        BlockState furniture = level.m_8055_(pos.m_7495_());
        if (!(furniture.m_204336_(BlockTags.f_13106_) || furniture.m_204336_(BlockTags.f_13031_)
                || furniture.m_204336_(BlockTags.f_13030_) || furniture.m_204336_(BlockTags.f_13090_))
                || !furniture.m_60819_().m_76178_()) return false;
        Direction dir = level.m_8055_(pos).m_61143_(SeatMarkerBlock.FACING);
        // Seat point is pushed toward the facing by half of m_20205_ plus 0.04 for the f_13030_
        // tag, else 0.2; a width of 0.6 gives 0.34.
        double offset = furniture.m_204336_(BlockTags.f_13030_) ? self.m_20205_() / 2.0 + 0.04 : 0.2;
        double x = pos.m_123341_() + 0.5 + dir.m_122429_() * offset;
        double z = pos.m_123343_() + 0.5 + dir.m_122431_() * offset;
        double top = surface(pos.m_7495_(), x, z);
        // NaN means there is no usable top under that point, so the marker is rejected.
        if (!Double.isFinite(top)) return false;
        Vec3 sit = new Vec3(x, top, z);
        BlockPos front = pos.m_121945_(dir);
        Vec3 entry = null;
        // Scan downward in front of the seat for the topmost dry, clear floor within step range.
        for (int dy = 0; dy >= -3; dy--) {
            BlockPos base = front.m_7918_(0, dy, 0);
            double floor = surface(base, front.m_123341_() + 0.5, front.m_123343_() + 0.5);
            // Floors more than 1.05 above or below the seat top are skipped, limiting the step
            // between standing and sitting.
            if (!Double.isFinite(floor) || Math.abs(top - floor) > 1.05) continue;
            Vec3 test = new Vec3(front.m_123341_() + 0.5, floor, front.m_123343_() + 0.5);
            if (clear(test) && self.m_9236_().m_6425_(BlockPos.m_274446_(test)).m_76178_()) {
                entry = test;
                break;
            }
        }
        if (entry == null || !clear(sit) || !clearTransit(entry, sit)) return false;
        var path = self.m_21573_().m_26524_(entry.f_82479_, entry.f_82480_, entry.f_82481_, 0);
        // A path is only demanded when the bandit is more than 0.6 blocks from the entry.
        if (self.m_20182_().m_82557_(entry) > 0.36 && (path == null || !path.m_77403_())) return false;
        if (!(level.m_7702_(pos) instanceof SeatMarkerEntity seat)
                || !seat.claim(self.m_20148_(), level.m_46467_())) return false;
        this.marker = pos.m_7949_();
        this.support = furniture;
        this.approach = entry;
        this.anchor = sit;
        this.facing = dir;
        this.deadline = self.f_19797_ + 200;
        return true;
    }

    /**
     * World Y of the highest collision box top under the point inside pos, or NaN when unloaded,
     * holding fluid, tagged f_13076_, one of three excluded blocks, or no box covers it. worldX
     * 10.7 in block x 10 tests 0.7, and a box top of 0.5 at block y 64 returns 64.5.
     */
    private double surface(BlockPos pos, double worldX, double worldZ) {
        if (!self.m_9236_().m_46805_(pos)) return Double.NaN;
        BlockState state = self.m_9236_().m_8055_(pos);
        if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50450_)) {
            return Double.NaN;
        }
        double top = Double.NaN;
        double x = worldX - pos.m_123341_();
        double z = worldZ - pos.m_123343_();
        for (AABB box : state.m_60812_(self.m_9236_(), pos).m_83299_()) {
            if (x >= box.f_82288_ && x <= box.f_82291_ && z >= box.f_82290_ && z <= box.f_82293_) {
                top = Double.isNaN(top) ? box.f_82292_ : Math.max(top, box.f_82292_);
            }
        }
        return Double.isNaN(top) ? top : pos.m_123342_() + top;
    }

    /**
     * Clear only if a box of the bandit's width and height, lifted 0.001 so the floor under it
     * does not count, has no collisions; null or unloaded feet are never clear.
     */
    private boolean clear(Vec3 feet) {
        if (feet == null || !self.m_9236_().m_46805_(BlockPos.m_274446_(feet))) return false;
        double w = self.m_20205_() / 2.0;
        return self.m_9236_().m_45756_(self, new AABB(feet.f_82479_ - w, feet.f_82480_ + 0.001, feet.f_82481_ - w,
                feet.f_82479_ + w, feet.f_82480_ + self.m_20206_(), feet.f_82481_ + w));
    }

    /**
     * Checks five points at t 0, 0.25, 0.5, 0.75 and 1 along the flat line between the two, all at
     * the higher of their heights.
     */
    private boolean clearTransit(Vec3 from, Vec3 to) {
        double y = Math.max(from.f_82480_, to.f_82480_);
        for (int i = 0; i <= 4; i++) {
            double t = i / 4.0;
            if (!clear(new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    y,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t))) return false;
        }
        return true;
    }

    /**
     * Releases the claim if the marker entity remains, moves a seated bandit within 2 blocks (4.0
     * squared) of the anchor back to the entry when that way is clear, then clears the seat and
     * defers the next search by 100.
     */
    public void leave() {
        if (this.marker != null) self.m_21573_().m_26573_();
        if (this.marker != null && self.m_9236_().m_46805_(this.marker)
                && self.m_9236_().m_7702_(this.marker) instanceof SeatMarkerEntity seat) seat.release(self.m_20148_());
        if (this.seated && self.m_6084_() && this.anchor != null
                && self.m_20182_().m_82557_(this.anchor) < 4.0 && clear(this.approach) && clearTransit(this.anchor, this.approach)) {
            self.m_6034_(this.approach.f_82479_, this.approach.f_82480_, this.approach.f_82481_);
            self.m_20256_(Vec3.f_82478_);
        }
        this.marker = null;
        this.support = null;
        this.anchor = null;
        this.approach = null;
        this.seated = false;
        this.nextSearch = self.f_19797_ + 100;
    }
}
