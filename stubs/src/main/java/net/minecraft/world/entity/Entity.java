// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host class; not the real source).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * An object in a level: position, rotation, motion moved with plain box collision against the
 * level's solid blocks, a bounding box from its dimensions, tags, persistent data, synched data and
 * NBT save/load. Methods the mod uses in both spellings keep their body in the SRG-named method; the
 * Mojang-named one delegates, and the stand-ins always call the Mojang name.
 */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    /** tickCount, kept in step with its Mojang spelling. */
    public int tickCount, f_19797_;
    /** Position at the start of the tick (xo, yo, zo). */
    public double f_19854_, f_19855_, f_19856_;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    /** horizontalCollision, verticalCollision of the last move. */
    public boolean f_19862_, verticalCollision;
    public float f_19789_;
    /** invulnerableTime: ticks left in which new hits only count above the last one. */
    public int f_19802_;
    public boolean f_19812_;
    /** blocksBuilding, set by the mod in either spelling. */
    public boolean f_19850_, blocksBuilding;
    /** Moves pass through blocks. */
    public boolean noPhysics;
    /**
     * Every entity starts with a 0.6 step here, while in Minecraft the base entity steps 0 and
     * living entities set 0.6.
     */
    private float maxUpStep = 0.6F;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_, entityData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    @Nullable private Component customName;
    private boolean customNameVisible, silent, noGravity, invulnerable, invisible, sprinting, shiftKeyDown;
    private int airSupply = 300, remainingFireTicks, ticksFrozen;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = this.entityData = new SynchedEntityData(this);
        this.setPos(0.0, 0.0, 0.0);
        this.defineSynchedData();
        this.eyeHeight = eyeHeightFor(pose, dimensions);
    }

    // ---- identity, level, type ----

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public int getId() { return m_19879_(); }
    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return m_20148_(); }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    protected void setLevel(Level level) { this.level = level; }

    @Nullable public MinecraftServer m_20194_() { return level instanceof ServerLevel server ? server.m_7654_() : null; }
    @Nullable public MinecraftServer getServer() { return m_20194_(); }

    public RandomSource m_217043_() { return f_19796_; }
    public RandomSource getRandom() { return m_217043_(); }

    public DamageSources m_269291_() { return level.m_269111_(); }

    /** The host's synched values. */
    public SynchedEntityData m_20088_() { return f_19804_; }

    protected void m_8097_() {}
    protected void defineSynchedData() { m_8097_(); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Forge capabilities: values attached by the host (the role of Forge's attach event). */
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        T value = (T) capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> value);
    }

    public <T> void setCapability(Capability<T> capability, T value) { capabilities.put(capability, value); }

    // ---- tags ----

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // ---- position and rotation ----

    public Vec3 m_20182_() { return position; }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return blockPosition; }
    public BlockPos blockPosition() { return m_20183_(); }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public int m_146903_() { return blockPosition.m_123341_(); }
    public int m_146907_() { return blockPosition.m_123343_(); }

    /** setPosRaw: the position alone, without the box. */
    public void m_20343_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.m_274561_(x, y, z);
    }

    /** setPos: position and a fresh bounding box. */
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        setBoundingBox(makeBoundingBox());
    }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_146884_(Vec3 pos) { setPos(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void setPos(Vec3 pos) { m_146884_(pos); }

    /** moveTo: place with rotation, and make it the old position too. */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
    }
    public void moveTo(double x, double y, double z, float yaw, float pitch) { m_7678_(x, y, z, yaw, pitch); }
    public void m_20219_(Vec3 pos) { moveTo(pos.f_82479_, pos.f_82480_, pos.f_82481_, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { m_20219_(pos); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }

    /** lerpTo: on this single-process host the target is taken at once. */
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) { m_6453_(x, y, z, yaw, pitch, steps, teleport); }

    public float m_146908_() { return yRot; }
    public float getYRot() { return m_146908_(); }
    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) yRot = yaw;
    }
    public void setYRot(float yaw) { m_146922_(yaw); }
    public float m_146909_() { return xRot; }
    public float getXRot() { return m_146909_(); }
    public void setXRot(float pitch) {
        // Pitch is clamped here, so 120 becomes 90, while Minecraft's setXRot keeps any finite
        // pitch as given.
        if (Float.isFinite(pitch)) xRot = Math.max(-90.0F, Math.min(90.0F, pitch));
    }
    public float getYHeadRot() { return 0.0F; }
    public void m_5616_(float yaw) {}
    public void setYHeadRot(float yaw) { m_5616_(yaw); }
    public void m_5618_(float yaw) {}
    public void setYBodyRot(float yaw) { m_5618_(yaw); }

    public Direction m_6350_() {
        Direction[] byQuarter = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return byQuarter[(int) Math.floor(getYRot() / 90.0 + 0.5) & 3];
    }
    public Direction getDirection() { return m_6350_(); }

    /** The unit vector for a pitch and yaw in degrees. */
    protected static Vec3 viewVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public Vec3 m_20154_() { return viewVector(getXRot(), getYRot()); }
    /**
     * The partial tick is ignored here, while Minecraft blends the old and current rotation by it.
     */
    public Vec3 m_20252_(float partial) { return m_20154_(); }
    public Vec3 m_146892_() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public double getEyeY() { return getY() + eyeHeight; }
    public float getEyeHeight() { return eyeHeight; }

    public float m_20270_(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public float distanceTo(Entity other) { return m_20270_(other); }
    public double m_20280_(Entity other) { return position.m_82557_(other.position()); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public double distanceToSqr(Vec3 pos) { return position.m_82557_(pos); }

    /** is: the same entity. */
    public boolean m_7306_(Entity other) { return this == other; }

    // ---- size, pose, box ----

    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return m_20191_(); }
    public void m_20011_(AABB box) { bb = box; }
    public void setBoundingBox(AABB box) { m_20011_(box); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    protected AABB makeBoundingBox() { return dimensions.m_20393_(position); }

    public float m_20205_() { return dimensions.width; }
    public float getBbWidth() { return m_20205_(); }
    public float m_20206_() { return dimensions.f_20378_; }
    public float getBbHeight() { return m_20206_(); }

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    public EntityDimensions getDimensions(Pose pose) { return m_6972_(pose); }

    /** getEyeHeight for a pose and size; living entities answer with their standing eye height. */
    protected float eyeHeightFor(Pose pose, EntityDimensions size) { return size.f_20378_ * 0.85F; }

    public Pose m_20089_() { return pose; }
    public Pose getPose() { return m_20089_(); }
    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public void m_20124_(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }
    public void setPose(Pose pose) { m_20124_(pose); }

    /**
     * The box is rebuilt in place, while Minecraft may also nudge a grown entity into nearby free
     * space.
     */
    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        eyeHeight = eyeHeightFor(pose, dimensions);
        setBoundingBox(makeBoundingBox());
    }

    public float maxUpStep() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }

    // ---- flags ----

    public boolean m_20142_() { return sprinting; }
    public boolean isSprinting() { return m_20142_(); }
    public void m_6858_(boolean on) { sprinting = on; }
    public void setSprinting(boolean on) { m_6858_(on); }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public void m_20260_(boolean on) { shiftKeyDown = on; }
    public void setShiftKeyDown(boolean on) { m_20260_(on); }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean isCrouching() { return m_6047_(); }
    /**
     * Swimming is read from the pose here, while Minecraft's isSwimming reads a separate shared
     * swimming flag.
     */
    public boolean m_6069_() { return pose == Pose.SWIMMING; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean on) { invisible = on; }
    public boolean isSilent() { return silent; }
    public void m_20225_(boolean on) { silent = on; }
    public boolean m_20068_() { return noGravity; }
    public boolean isNoGravity() { return m_20068_(); }
    public void m_20242_(boolean on) { noGravity = on; }
    public void m_20331_(boolean on) { invulnerable = on; }
    public void setInvulnerable(boolean on) { m_20331_(on); }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_5803_() { return false; }
    public boolean isSleeping() { return m_5803_(); }

    /** isInvulnerableTo: removed, or invulnerable to all but falling out of the world and creative players. */
    public boolean isInvulnerableTo(DamageSource source) {
        // Only the out-of-world key gets past invulnerability here, not Minecraft's whole bypass
        // tag, and fire-immune entities are not made immune to fire damage as they are in
        // Minecraft.
        return isRemoved() || invulnerable && !source.m_276093_(DamageTypes.OUT_OF_WORLD)
                && !(source.getEntity() instanceof Player player && player.m_7500_());
    }

    public boolean m_20096_() { return onGround; }
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean on) { onGround = on; }
    public void setOnGround(boolean on) { m_6853_(on); }

    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { airSupply = air; }
    public int m_6062_() { return 300; }
    public void m_20095_() { remainingFireTicks = 0; }
    public void clearFire() { m_20095_(); }
    public void setSecondsOnFire(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_146917_(int ticks) { ticksFrozen = ticks; }

    /** isInWater / isInLava: the fluid at the feet, told apart by the block's registry name. */
    private String fluidAtFeet() {
        // Only the block at the feet counts, while Minecraft's isInWater reads a flag refreshed
        // each tick from fluid touching the whole box.
        if (level.m_6425_(blockPosition).m_76178_()) return "";
        return net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(blockPosition).m_60734_()).m_135815_();
    }
    public boolean m_20069_() { return fluidAtFeet().contains("water"); }
    public boolean isInWater() { return m_20069_(); }
    public boolean m_20077_() { return fluidAtFeet().contains("lava"); }
    public boolean isInLava() { return m_20077_(); }
    public boolean m_5842_() { return m_20069_(); }

    /**
     * There is no riding in this stub, while Minecraft answers from the entity's actual vehicle.
     */
    public boolean m_20159_() { return false; }
    public boolean isPassenger() { return m_20159_(); }
    @Nullable public Entity m_20202_() { return null; }
    public boolean m_20365_(Entity other) { return false; }
    public boolean isPassengerOfSameVehicle(Entity other) { return m_20365_(other); }

    /** isAlliedTo: no teams here, so nobody is an ally unless a subclass says so. */
    public boolean m_7307_(Entity other) { return false; }
    public boolean isAlliedTo(Entity other) { return m_7307_(other); }

    // ---- names ----

    @Nullable public Component m_7770_() { return customName; }
    public void m_6593_(@Nullable Component name) { customName = name; }
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean on) { customNameVisible = on; }
    /** The height a name tag is drawn at, above the box. */
    public float m_278726_() { return getBbHeight() + 0.5F; }
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.getDescriptionId()); }
    public Component getName() { return m_7755_(); }

    // ---- collision ----

    public boolean m_6087_() { return false; }
    public boolean isPickable() { return m_6087_(); }
    public boolean m_6094_() { return false; }
    public boolean isPushable() { return m_6094_(); }
    public boolean m_5829_() { return false; }
    public boolean canBeCollidedWith() { return m_5829_(); }
    public boolean m_7337_(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean canCollideWith(Entity other) { return m_7337_(other); }
    /**
     * The push is empty here, while Minecraft's base push moves both entities apart.
     */
    public void m_7334_(Entity other) {}
    public void push(Entity other) { m_7334_(other); }

    /** move: the motion clipped against solid blocks and solid entities, with a step up, then
     *  the collision flags, ground contact and fall distance. */
    public void m_6478_(MoverType type, Vec3 wanted) {
        if (noPhysics) {
            setPos(getX() + wanted.f_82479_, getY() + wanted.f_82480_, getZ() + wanted.f_82481_);
            return;
        }
        Vec3 moved = collide(wanted);
        setPos(getX() + moved.f_82479_, getY() + moved.f_82480_, getZ() + moved.f_82481_);
        f_19862_ = Math.abs(moved.f_82479_ - wanted.f_82479_) > 1.0E-5 || Math.abs(moved.f_82481_ - wanted.f_82481_) > 1.0E-5;
        verticalCollision = wanted.f_82480_ != moved.f_82480_;
        setOnGround(verticalCollision && wanted.f_82480_ < 0.0);
        // Landing zeroes the fall distance without any fall damage, while Minecraft first passes
        // it to the landed-on block, which calls causeFallDamage.
        if (onGround) f_19789_ = 0.0F;
        else if (moved.f_82480_ < 0) f_19789_ -= (float) moved.f_82480_;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(Math.abs(moved.f_82479_ - wanted.f_82479_) > 1.0E-5 ? 0.0 : v.f_82479_,
                verticalCollision ? 0.0 : v.f_82480_, Math.abs(moved.f_82481_ - wanted.f_82481_) > 1.0E-5 ? 0.0 : v.f_82481_);
    }
    public void move(MoverType type, Vec3 wanted) { m_6478_(type, wanted); }

    /** collide: the part of a motion the solid blocks and solid entities leave, with a step up when
     *  blocked sideways on the ground (the collision step of move). */
    private Vec3 collide(Vec3 wanted) {
        AABB box = getBoundingBox();
        List<VoxelShape> bodies = level().getEntityCollisions(this, box.m_82369_(wanted).m_82400_(1.0E-7));
        Vec3 moved = m_198894_(this, wanted, box, level, bodies);
        boolean blockedSideways = moved.f_82479_ != wanted.f_82479_ || moved.f_82481_ != wanted.f_82481_;
        boolean landing = onGround || wanted.f_82480_ < 0 && moved.f_82480_ != wanted.f_82480_;
        if (blockedSideways && landing && maxUpStep > 0) {
            Vec3 up = m_198894_(this, new Vec3(0, maxUpStep, 0), box, level, bodies);
            Vec3 across = m_198894_(this, new Vec3(wanted.f_82479_, 0, wanted.f_82481_), box.m_82383_(up), level, bodies);
            AABB raised = box.m_82383_(up).m_82383_(across);
            Vec3 down = m_198894_(this, new Vec3(0, -up.f_82480_ + Math.min(0, wanted.f_82480_), 0), raised, level, bodies);
            Vec3 stepped = up.m_82549_(across).m_82549_(down);
            if (stepped.m_165924_() > moved.m_165924_() + 1.0E-7) moved = stepped;
        }
        return moved;
    }

    /** collideBoundingBox: how far a box can go along a motion before it meets a solid block or one
     *  of the given shapes; Y first, then the larger horizontal axis. */
    public static Vec3 m_198894_(@Nullable Entity entity, Vec3 motion, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> solids = new ArrayList<>();
        for (VoxelShape shape : shapes) solids.addAll(shape.m_83299_());
        AABB swept = box.m_82369_(motion);
        int x0 = (int) Math.floor(swept.f_82288_ - 1.0E-7), x1 = (int) Math.floor(swept.f_82291_ + 1.0E-7);
        int y0 = (int) Math.floor(swept.f_82289_ - 1.0E-7) - 1, y1 = (int) Math.floor(swept.f_82292_ + 1.0E-7);
        int z0 = (int) Math.floor(swept.f_82290_ - 1.0E-7), z1 = (int) Math.floor(swept.f_82293_ + 1.0E-7);
        // Past 65536 block cells the blocks are skipped and only the given shapes stop the move,
        // while Minecraft always checks blocks and also the world border, which this stub never
        // checks.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) <= 65536) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(pos);
                for (AABB part : state.m_60812_(level, pos).m_83299_()) solids.add(part.m_82386_(x, y, z));
            }
        }
        double dy = clip(1, box, solids, motion.f_82480_);
        box = box.m_82386_(0, dy, 0);
        boolean zFirst = Math.abs(motion.f_82479_) < Math.abs(motion.f_82481_);
        double dx = 0, dz = 0;
        if (zFirst) { dz = clip(2, box, solids, motion.f_82481_); box = box.m_82386_(0, 0, dz); }
        dx = clip(0, box, solids, motion.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        if (!zFirst) dz = clip(2, box, solids, motion.f_82481_);
        return new Vec3(dx, dy, dz);
    }
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 motion, AABB box, Level level, List<VoxelShape> shapes) {
        return m_198894_(entity, motion, box, level, shapes);
    }

    private static double lo(AABB b, int axis) { return axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_; }
    private static double hi(AABB b, int axis) { return axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_; }

    /** The part of a move along one axis that keeps the box out of every solid it overlaps on the other two axes. */
    private static double clip(int axis, AABB box, List<AABB> solids, double d) {
        if (d == 0) return 0;
        for (AABB s : solids) {
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (hi(s, other) <= lo(box, other) + 1.0E-7 || lo(s, other) >= hi(box, other) - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (d > 0 && lo(s, axis) >= hi(box, axis) - 1.0E-7) d = Math.min(d, lo(s, axis) - hi(box, axis));
            else if (d < 0 && hi(s, axis) <= lo(box, axis) + 1.0E-7) d = Math.max(d, hi(s, axis) - lo(box, axis));
        }
        return d;
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }
    public void m_20334_(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }

    // ---- ticking ----

    public void m_8119_() {
        baseTick();
        // Minecraft's base tick only runs baseTick, while here a non-living entity with motion
        // also moves by it each tick.
        if (!(this instanceof LivingEntity) && getDeltaMovement().m_82556_() > 0) move(MoverType.SELF, getDeltaMovement());
    }
    public void tick() { m_8119_(); }

    /** The part of every entity's tick: old position, tick counter, timers, the void. */
    protected void baseTick() {
        f_19854_ = getX(); f_19855_ = getY(); f_19856_ = getZ();
        tickCount = f_19797_ = Math.max(tickCount, f_19797_) + 1;
        if (f_19802_ > 0) f_19802_--;
        // Burning only counts down here, while Minecraft also hurts a burning entity every 20
        // ticks unless it is fire-immune or in lava.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19850_ != blocksBuilding) f_19850_ = blocksBuilding = f_19850_ || blocksBuilding;
        if (getY() < level.m_141937_() - 64) onBelowWorld();
    }

    protected void onBelowWorld() { discard(); }

    // ---- removal ----

    public boolean m_6084_() { return !isRemoved(); }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removalReason != null; }
    public boolean isRemoved() { return m_213877_(); }
    @Nullable public RemovalReason m_146911_() { return removalReason; }
    /**
     * Only the first reason is kept and nothing else happens, while Minecraft also unmounts riders
     * and tells the level through its callback.
     */
    public void m_142687_(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void remove(RemovalReason reason) { m_142687_(reason); }
    public void m_146870_() { remove(RemovalReason.DISCARDED); }
    public void discard() { m_146870_(); }
    public void kill() { remove(RemovalReason.KILLED); }

    /** A player starts or stops seeing the entity (the host calls the Mojang names). */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {}
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) { m_6457_(player); }
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {}
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) { m_6452_(player); }

    /** Forge: told by the level when the entity joins or leaves it. */
    public void onAddedToWorld() {}
    public void onRemovedFromWorld() {}

    // ---- interaction, damage, drops, sound ----

    /** hurt: a plain entity takes no damage (subclasses that can be hurt say so). */
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interact(Player player, InteractionHand hand) { return m_6096_(player, hand); }
    // The other way round: the mod overrides only interactAt (WeaponRackEntity) and calls m_7111_ (WeaponRackTest).
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) { return interactAt(player, hit, hand); }
    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable public ItemStack m_142340_() { return null; }
    @Nullable public ItemStack getPickResult() { return m_142340_(); }

    /** spawnAtLocation: an item entity at the feet. */
    @Nullable public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.m_7967_(item);
        return item;
    }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return m_19983_(stack); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.m_6263_(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound, float volume, float pitch) { m_5496_(sound, volume, pitch); }

    public boolean m_20310_(int level) { return false; }

    public Packet<ClientGamePacketListener> m_5654_() { return null; }
    public Packet<ClientGamePacketListener> getAddEntityPacket() { return m_5654_(); }

    // ---- save and load ----

    protected void m_7380_(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) { m_7380_(tag); }
    protected void m_7378_(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) { m_7378_(tag); }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(getX(), getY(), getZ()));
        Vec3 v = getDeltaMovement();
        tag.m_128365_("Motion", doubles(v.f_82479_, v.f_82480_, v.f_82481_));
        tag.m_128365_("Rotation", doubles(getYRot(), getXRot()));
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // The name is saved as plain text, while Minecraft saves the component as JSON, so styling
        // and translation keys are lost on this round trip.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (invisible) tag.m_128379_("Invisible", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        // Capabilities and TicksFrozen are not written here, while Forge saves capabilities under
        // ForgeCaps and Minecraft writes TicksFrozen when it is above 0.
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        addAdditionalSaveData(tag);
        return tag;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) { return m_20240_(tag); }

    /** save: with the type id; false for an entity that is gone. */
    public boolean m_20223_(CompoundTag tag) {
        // Any removed entity fails here, while Minecraft still saves one unloaded to its chunk,
        // and this RemovalReason has no save flag for that case.
        if (isRemoved()) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return false;
        tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 6);
        // Values are taken as stored, while Minecraft zeroes any motion component above 10, clamps
        // the position to the world's coordinate limit and throws on a non-finite position.
        if (motion.size() == 3) setDeltaMovement(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) {
            double x = pos.m_128772_(0), y = pos.m_128772_(1), z = pos.m_128772_(2);
            if (rotation.size() == 2) { setYRot((float) rotation.m_128772_(0)); setXRot((float) rotation.m_128772_(1)); }
            setPos(x, y, z);
            f_19854_ = x; f_19855_ = y; f_19856_ = z;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size() && i < 1024; i++) tags.add(list.m_128778_(i));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        readAdditionalSaveData(tag);
    }
    public void load(CompoundTag tag) { m_20258_(tag); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }
}
