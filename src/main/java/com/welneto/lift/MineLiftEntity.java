/*
 * Moves a platform entity up and down between two lift-control blocks that share one column and
 * face the same way, carrying the entities that stand on its top face. The static call method
 * scans up to 128 blocks above and below a control for exactly one partner. It then either spawns
 * and configures a new platform in front of the pair, or sends an existing platform toward the
 * other landing. Outside the f_46443_ branch of m_8119_, each call moves the platform at most
 * SPEED toward targetY, checks blocks and riders for collisions, and shifts the riders by the same
 * delta. The shaft fields are written to and read back from the tag.
 */
package com.welneto.lift;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MineLiftEntity extends Entity {
  public static final double SPEED = 0.08D;
  /**
   * Both ends stay at BlockPos.f_121853_ until configure or m_7378_ fills them; after configure,
   * lower always holds the smaller Y.
   */
  private BlockPos lower = BlockPos.f_121853_, upper = BlockPos.f_121853_;
  private Direction facing = Direction.NORTH;
  /**
   * request and m_7378_ clamp this into the lower..upper Y range, but configure stores its start
   * value unclamped.
   */
  private double targetY;
  /**
   * While this is false, the server side of m_8119_ discards the entity, so a rejected tag never
   * leaves a working lift.
   */
  private boolean configured;
  /**
   * Counts the client interpolation steps left toward lerpX/Y/Z; m_6453_ sets it to between 1 and
   * 3, and m_8119_ counts it down.
   */
  private int lerpSteps;
  private double lerpX, lerpY, lerpZ;

  public MineLiftEntity(EntityType<? extends MineLiftEntity> type, Level level) {
    super(type, level);
    this.f_19850_ = true;
  }

  @Override
  protected void m_8097_() {
  }

  @Override
  public boolean m_6087_() {
    return true;
  }

  @Override
  public boolean m_6094_() {
    return false;
  }

  @Override
  public boolean m_5829_() {
    return !this.m_213877_();
  }

  @Override
  public boolean m_7337_(Entity entity) {
    // Other lifts are excluded, so two platforms never collide with each other.
    return !entity.m_5833_() && !(entity instanceof MineLiftEntity);
  }

  @Override
  public void m_7334_(Entity entity) {
  }

  @Override
  public boolean m_20068_() {
    return true;
  }

  @Override
  protected void m_7378_(CompoundTag tag) {
    configured = tag.m_128471_("Configured");
    lower = BlockPos.m_122022_(tag.m_128454_("Lower"));
    upper = BlockPos.m_122022_(tag.m_128454_("Upper"));
    facing = Direction.m_122407_(tag.m_128451_("Facing"));
    // The clamp uses the bounds just read, e.g. lower Y 10, upper Y 40 and a stored 55 give 40.
    targetY = Math.max(lower.m_123342_(), Math.min(upper.m_123342_(), tag.m_128459_("TargetY")));
    // Reject saved shafts that are inverted, too tall or not vertically aligned.
    if (upper.m_123342_() <= lower.m_123342_() || upper.m_123342_() - lower.m_123342_() > 128 || lower.m_123341_() != upper.m_123341_() || lower.m_123343_() != upper.m_123343_()) {
      // The rejected shaft keeps its fields, but the next server update discards the entity.
      configured = false;
    }
  }

  @Override
  protected void m_7380_(CompoundTag tag) {
    tag.m_128379_("Configured", configured);
    // Positions are packed into longs here and unpacked with m_122022_ when read.
    tag.m_128356_("Lower", lower.m_121878_());
    tag.m_128356_("Upper", upper.m_121878_());
    tag.m_128405_("Facing", facing.m_122416_());
    tag.m_128347_("TargetY", targetY);
  }

  public void configure(BlockPos a, BlockPos b, Direction shaftFacing, double start) {
    // Both ends pass through m_7949_ and are sorted by Y, so a and b may come in either order.
    lower = a.m_123342_() < b.m_123342_() ? a.m_7949_() : b.m_7949_();
    upper = a.m_123342_() < b.m_123342_() ? b.m_7949_() : a.m_7949_();
    facing = shaftFacing;
    configured = true;
    targetY = start;
    // The platform centre sits two blocks from a along shaftFacing, e.g. a control at x=5 facing
    // east puts the platform at x=7.5.
    BlockPos platform = a.m_5484_(shaftFacing, 2);
    m_6034_(platform.m_123341_() + 0.5D, start, platform.m_123343_() + 0.5D);
  }

  public double targetHeight() {
    return targetY;
  }

  public void request(double target) {
    // For example, lower 10, upper 40 and a target of 3 give 10.
    targetY = Math.max(lower.m_123342_(), Math.min(upper.m_123342_(), target));
  }

  private boolean control(BlockPos pos) {
    BlockState state = m_9236_().m_8055_(pos);
    // A position counts only if it holds the CONTROL block with FACING equal to this lift's
    // facing, so turning a control breaks the pair.
    return state.m_60713_(MineLifts.CONTROL.get()) && state.m_61143_(MineLiftBlock.FACING) == facing;
  }

  private boolean loaded(AABB box) {
    // Checks the whole box, from its minimum corner to its maximum corner.
    return m_9236_().m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_));
  }

  private List<Entity> standing() {
    final double top = m_20191_().f_82292_;
    // Riders are found in a box widened 0.01 sideways and 2.5 vertically, with feet within 0.22 of
    // the top face. This skips m_5833_ entities, those where m_20159_ is true, other lifts, and
    // anything rising faster than SPEED.
    return m_9236_().m_6249_(this, m_20191_().m_82377_(0.01D, 2.5D, 0.01D), entity -> !entity.m_5833_() && !entity.m_20159_()
        && !(entity instanceof MineLiftEntity) && Math.abs(entity.m_20186_() - top) < 0.22D && entity.m_20184_().f_82480_ <= SPEED);
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // Velocity is cleared on every call, so the platform moves only through the positions set
    // below.
    m_20256_(Vec3.f_82478_);
    if (m_9236_().f_46443_) {
      if (lerpSteps > 0) {
        // Each step covers 1/lerpSteps of the remaining gap, e.g. a gap of 0.24 over 3 steps moves
        // 0.08 each time.
        m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps, m_20186_() + (lerpY - m_20186_()) / lerpSteps, m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
        lerpSteps--;
      }
      return;
    }
    if (!configured) {
      m_146870_();
      return;
    }
    // If either landing is not loaded, the platform waits without moving.
    if (!m_9236_().m_46805_(lower) || !m_9236_().m_46805_(upper)) return;
    List<Entity> riders = standing();
    if (!control(lower) || !control(upper)) {
      // A missing or turned control stops motion; the platform is discarded only when both
      // controls fail and no one stands on it.
      if (riders.isEmpty() && !control(lower) && !control(upper)) m_146870_();
      return;
    }
    // For example, a targetY of 20 with Y 19.95 gives 0.05, while Y 10 is capped at 0.08.
    double delta = Math.max(-SPEED, Math.min(SPEED, targetY - m_20186_()));
    if (Math.abs(delta) < 1.0E-5D) return;
    AABB moved = m_20191_().m_82386_(0.0D, delta, 0.0D);
    // The sweep covers the start and end boxes plus 2.1 of headroom above, shrunk by 0.001 so
    // faces that only touch do not count.
    AABB sweep = m_20191_().m_82367_(moved).m_82363_(0.0D, 2.1D, 0.0D).m_82406_(0.001D);
    if (loaded(sweep) && !m_9236_().m_186434_(this, sweep).iterator().hasNext()) {
      // A non-rider entity in the destination box blocks the move.
      if (!m_9236_().m_6249_(this, moved, entity -> !entity.m_5833_() && !riders.contains(entity)).isEmpty()) return;
      for (Entity rider : riders) {
        AABB riderBox = rider.m_20191_().m_82363_(0.0D, delta, 0.0D).m_82406_(0.001D);
        // If any rider would hit blocks, the whole move is cancelled, so the platform and its
        // riders move together or not at all.
        if (m_9236_().m_186434_(rider, riderBox).iterator().hasNext()) return;
      }
      m_6034_(m_20185_(), m_20186_() + delta, m_20189_());
      for (Entity rider : riders) {
        double y = rider.m_20186_() + delta;
        // Players are moved through m_9774_ on f_8906_ with their current rotations; other
        // entities are positioned directly.
        if (rider instanceof ServerPlayer player) player.f_8906_.m_9774_(rider.m_20185_(), y, rider.m_20189_(), rider.m_146908_(), rider.m_146909_());
        else rider.m_6034_(rider.m_20185_(), y, rider.m_20189_());
        rider.f_19789_ = 0.0F;
        rider.m_6853_(true);
        // Fall distance is reset and any downward velocity is dropped, keeping the horizontal
        // parts.
        if (rider.m_20184_().f_82480_ < 0.0D) rider.m_20256_(rider.m_20184_().m_82542_(1.0D, 0.0D, 1.0D));
      }
    }
  }

  @Override
  public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
    lerpX = x;
    lerpY = y;
    lerpZ = z;
    // Steps are clamped to 1..3, e.g. 10 gives 3 and 0 gives 1; rotations and the teleport flag
    // are ignored.
    lerpSteps = Math.max(1, Math.min(3, steps));
  }

  @Override
  public InteractionResult m_6096_(Player player, InteractionHand hand) {
    // Within 0.1 of the lower Y, the platform is sent up; anywhere else, including mid-shaft, it
    // is sent down.
    if (!m_9236_().f_46443_ && configured) request(Math.abs(m_20186_() - lower.m_123342_()) < 0.1D ? upper.m_123342_() : lower.m_123342_());
    return InteractionResult.m_19078_(m_9236_().f_46443_);
  }

  public static void call(Level level, BlockPos control, Player player) {
    Direction facing = level.m_8055_(control).m_61143_(MineLiftBlock.FACING);
    BlockPos other = null;
    for (int y = -128; y <= 128; y++) {
      if (y == 0) continue;
      BlockPos pos = control.m_7918_(0, y, 0);
      // Unloaded positions are skipped rather than failing the search.
      if (!level.m_46805_(pos)) continue;
      BlockState state = level.m_8055_(pos);
      if (state.m_60713_(MineLifts.CONTROL.get()) && state.m_61143_(MineLiftBlock.FACING) == facing) {
        // A second match aborts the call, so more than two aligned controls in range are rejected.
        if (other != null) {
          message(player, "Use exactly two aligned lift controls per shaft.");
          return;
        }
        other = pos;
      }
    }
    if (other == null) {
      message(player, "Place a second lift control directly above or below, facing the same way (up to 128 blocks).");
      return;
    }
    BlockPos platform = control.m_5484_(facing, 2);
    // A 5x5 column around the platform, from one block below the lower control to four blocks
    // above the upper one.
    AABB shaft = new AABB(platform.m_123341_() - 2, Math.min(control.m_123342_(), other.m_123342_()) - 1, platform.m_123343_() - 2,
        platform.m_123341_() + 3, Math.max(control.m_123342_(), other.m_123342_()) + 4, platform.m_123343_() + 3);
    if (!level.m_46832_(BlockPos.m_274561_(shaft.f_82288_, shaft.f_82289_, shaft.f_82290_), BlockPos.m_274561_(shaft.f_82291_, shaft.f_82292_, shaft.f_82293_))) {
      message(player, "Both landings and the shaft must be loaded.");
      return;
    }
    // An existing lift matches when it is configured and either end equals this control.
    List<MineLiftEntity> lifts = level.m_6443_(MineLiftEntity.class, shaft, lift -> lift.configured && (lift.lower.equals(control) || lift.upper.equals(control)));
    if (lifts.isEmpty()) {
      MineLiftEntity lift = MineLifts.PLATFORM.get().m_20615_(level);
      if (lift == null) return;
      lift.configure(control, other, facing, control.m_123342_());
      // Blocks in the platform box plus 2.1 of headroom, then any overlapping entity, each stop
      // the spawn with a message.
      AABB clearance = lift.m_20191_().m_82363_(0.0D, 2.1D, 0.0D).m_82406_(0.001D);
      if (level.m_186434_(lift, clearance).iterator().hasNext()) {
        message(player, "Clear a 3x3 platform space and headroom in front of the control.");
        return;
      }
      if (!level.m_45933_(lift, lift.m_20191_()).isEmpty()) {
        message(player, "Clear the platform space first.");
        return;
      }
      level.m_7967_(lift);
      message(player, "Lift ready. Step onto the platform, then use the control again.");
      return;
    }
    MineLiftEntity lift = lifts.get(0);
    // A lift already at this control's Y, within 0.1, is sent to the other control; otherwise it
    // is called here.
    lift.request(Math.abs(lift.m_20186_() - control.m_123342_()) < 0.1D ? other.m_123342_() : control.m_123342_());
  }

  private static void message(Player player, String message) {
    player.m_5661_(Component.m_237113_(message), true);
  }

  @Override
  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }
}
