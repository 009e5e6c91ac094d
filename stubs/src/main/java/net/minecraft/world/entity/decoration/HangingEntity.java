// Stand-in for Minecraft's net.minecraft.world.entity.decoration.HangingEntity (host class; not the real source).
package net.minecraft.world.entity.decoration;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something hung on a block face: an anchor block and a facing decide its position and box. */
public abstract class HangingEntity extends Entity {
    /** Matches hanging entities (for overlap checks). */
    protected static final Predicate<Entity> f_31697_ = e -> e instanceof HangingEntity;
    protected BlockPos f_31698_ = BlockPos.f_121853_;
    protected Direction f_31699_;
    private int checkInterval;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.f_31698_ = pos;
    }

    public BlockPos m_31748_() { return f_31698_; }

    protected void setDirection(Direction facing) {
        this.f_31699_ = facing;
        setYRot(facing.m_122416_() * 90.0F);
        recalculateBoundingBox();
    }

    @Override public Direction m_6350_() { return f_31699_; }

    public abstract int m_7076_();
    public abstract int m_7068_();

    /** recalculateBoundingBox: centred on the anchor's face, as wide and high as the entity, thin. */
    protected void m_7087_() {
        if (f_31699_ == null) return;
        Vec3 c = Vec3.m_82512_(f_31698_).m_82520_(-f_31699_.m_122429_() * 0.46875, 0, -f_31699_.m_122431_() * 0.46875);
        m_20343_(c.f_82479_, c.f_82480_, c.f_82481_);
        double w = m_7076_() / 32.0, h = m_7068_() / 32.0, d = 1.0 / 32.0;
        boolean alongX = f_31699_.m_122434_() == Direction.Axis.X;
        double dx = alongX ? d : w, dz = alongX ? w : d;
        setBoundingBox(new AABB(c.f_82479_ - dx, c.f_82480_ - h, c.f_82481_ - dz, c.f_82479_ + dx, c.f_82480_ + h, c.f_82481_ + dz));
    }
    protected void recalculateBoundingBox() { m_7087_(); }

    /** survives: the block behind is sturdy on this face and no other hanging thing overlaps. */
    public boolean m_7088_() {
        if (f_31699_ == null) return false;
        BlockPos behind = f_31698_.m_121945_(f_31699_.m_122424_());
        if (!m_9236_().m_8055_(behind).m_60783_(m_9236_(), behind, f_31699_)) return false;
        return m_9236_().m_6249_(this, getBoundingBox(), f_31697_).isEmpty();
    }
    public boolean survives() { return m_7088_(); }

    /** setPos moves the anchor to the block holding the point, then rebuilds position and box. */
    @Override
    public void m_6034_(double x, double y, double z) {
        f_31698_ = BlockPos.m_274561_(x, y, z);
        recalculateBoundingBox();
        f_19812_ = true;
    }

    @Override public boolean m_6087_() { return true; }

    @Override
    public void m_8119_() {
        baseTick();
        if (!m_9236_().f_46443_ && checkInterval++ >= 100) {
            checkInterval = 0;
            if (!isRemoved() && !survives()) {
                discard();
                dropItem(null);
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (!isRemoved() && !m_9236_().f_46443_) {
            kill();
            dropItem(source.getEntity());
        }
        return true;
    }

    public abstract void dropItem(Entity breaker);

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TileX", f_31698_.m_123341_());
        tag.m_128405_("TileY", f_31698_.m_123342_());
        tag.m_128405_("TileZ", f_31698_.m_123343_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_31698_ = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
    }
}
