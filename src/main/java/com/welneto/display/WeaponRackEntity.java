/*
 * Keeps a three-slot weapon rack whose stored stacks and packed per-slot rotations sit in synced
 * entity data, so clients see what the server sets. Right-clicks choose a slot from the hit
 * height, then insert one item, take it back, or rotate it with sneak. All of these changes happen
 * only on the server. The collision box follows the facing and is rebuilt on every position or yaw
 * change. The rack breaks when a player who may build hits it, or when its two footing blocks stop
 * being sturdy, checked once a second. When the drop rule allows, it drops itself and its
 * contents.
 */
package com.welneto.display;

import com.welneto.registry.InvaderItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class WeaponRackEntity extends Entity {
    /**
     * Slot accessors for indices 0, 1 and 2, always reached through slot().
     */
    private static final EntityDataAccessor<ItemStack> LOWER =
        SynchedEntityData.defineId(WeaponRackEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> MIDDLE =
        SynchedEntityData.defineId(WeaponRackEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> UPPER =
        SynchedEntityData.defineId(WeaponRackEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Three 3-bit rotations in one int: bits 0-2 for slot 0, 3-5 for slot 1, 6-8 for slot 2. For
     * example, slot 1 at rotation 5 contributes 5 << 3 = 40, and 0x1FF covers all nine bits.
     */
    private static final EntityDataAccessor<Integer> ROTATIONS =
        SynchedEntityData.defineId(WeaponRackEntity.class, EntityDataSerializers.INT);

    public static final TagKey<Item> WEAPONS =
        TagKey.create(Registries.ITEM, new ResourceLocation("bks_invaders", "weapon_rack_items"));

    public WeaponRackEntity(EntityType<? extends WeaponRackEntity> type, Level level) {
        super(type, level);
        // Makes the entity an obstruction to block placement inside its box.
        this.blocksBuilding = true;
    }

    @Override protected void defineSynchedData() {
        this.entityData.define(LOWER, ItemStack.EMPTY);
        this.entityData.define(MIDDLE, ItemStack.EMPTY);
        this.entityData.define(UPPER, ItemStack.EMPTY);
        this.entityData.define(ROTATIONS, 0);
    }

    /**
     * Maps a slot index to its accessor and throws for anything outside 0..2, which also keeps the
     * rotation shifts within bits 0-8.
     */
    private static EntityDataAccessor<ItemStack> slot(int index) {
        return switch (index) {
            case 0 -> LOWER;
            case 1 -> MIDDLE;
            case 2 -> UPPER;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    public ItemStack getWeapon(int index) { return this.entityData.get(slot(index)); }

    /**
     * Stores a copy capped at one item, so the caller's stack is left as it was. Any change of
     * contents resets that slot's rotation to 0. For index 2 the mask ~(7 << 6) clears bits 6-8.
     */
    public void setWeapon(int index, ItemStack stack) {
        ItemStack copy = stack.copy();
        if (!copy.isEmpty()) copy.setCount(1);
        this.entityData.set(slot(index), copy);
        this.entityData.set(ROTATIONS, this.entityData.get(ROTATIONS) & ~(7 << (index * 3)));
    }

    public int getWeaponRotation(int index) {
        // Validates the index.
        slot(index);
        return (this.entityData.get(ROTATIONS) >> (index * 3)) & 7;
    }

    private void rotateWeapon(int index) {
        int shift = index * 3;
        // Wraps after 7, so (7 + 1) & 7 gives 0.
        int next = (getWeaponRotation(index) + 1) & 7;
        // Clears the slot's three bits and then ORs in the new value, leaving the other two slots
        // untouched.
        this.entityData.set(ROTATIONS, (this.entityData.get(ROTATIONS) & ~(7 << shift)) | (next << shift));
    }

    /**
     * Grows the culling box by 4 blocks per side, so the rack is still considered for rendering
     * when its box is just outside view.
     */
    @Override public AABB getBoundingBoxForCulling() { return this.getBoundingBox().inflate(4.0D); }

    /**
     * The box is 0.5 deep along the facing axis, 1.5 wide across it and 2.25 tall. Facing east or
     * west gives a half-size of 0.25 in X and 0.75 in Z.
     */
    private void updateBounds() {
        boolean eastWest = this.getDirection().getAxis() == Direction.Axis.X;
        double x = eastWest ? 0.25D : 0.75D;
        double z = eastWest ? 0.75D : 0.25D;
        this.setBoundingBox(new AABB(
            this.getX() - x, this.getY(), this.getZ() - z,
            this.getX() + x, this.getY() + 2.25D, this.getZ() + z));
    }

    /**
     * getDirection comes from yaw, so both position and yaw changes must rebuild the box.
     */
    @Override public void setPos(double x, double y, double z) { super.setPos(x, y, z); this.updateBounds(); }
    @Override public void setYRot(float yaw) { super.setYRot(yaw); this.updateBounds(); }
    @Override public boolean isPickable() { return !this.isRemoved(); }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return !this.isRemoved(); }
    @Override public boolean isNoGravity() { return true; }
    @Override public ItemStack getPickResult() { return new ItemStack(InvaderItems.WEAPON_RACK.get()); }

    /**
     * Samples two points 0.01 below the base, half a block to each side across the facing. For a
     * rack facing north, the clockwise side is east, so the points are at x - 0.5 and x + 0.5.
     * Both blocks need a sturdy top face.
     */
    public boolean supported() {
        Direction side = this.getDirection().getClockWise();
        for (double offset : new double[]{-0.5D, 0.5D}) {
            BlockPos foot = BlockPos.containing(this.getX() + side.getStepX() * offset, this.getY() - 0.01D, this.getZ() + side.getStepZ() * offset);
            if (!this.level().getBlockState(foot).isFaceSturdy(this.level(), foot, Direction.UP)) return false;
        }
        return true;
    }

    /**
     * Shrinking the box by 0.001 stops blocks that merely touch its faces from counting as
     * collisions. Spectators are ignored in the entity check.
     */
    public boolean canPlace() {
        return this.supported()
            && this.level().noCollision(this, this.getBoundingBox().deflate(0.001D))
            && this.level().getEntities(this, this.getBoundingBox(), e -> !e.isSpectator()).isEmpty();
    }

    /**
     * Expects the hit relative to the entity's origin. A hit at y = 1.0 lies between 0.71875 and
     * 1.34375, so it maps to slot 1.
     */
    public int slotAt(Vec3 relativeHit) {
        return relativeHit.y < 0.71875D ? 0 : relativeHit.y < 1.34375D ? 1 : 2;
    }

    @Override
    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) {
        // PASS leaves the click free for other handling when the rack is gone or the player is a
        // spectator or may not build.
        if (this.isRemoved() || player.isSpectator() || !player.getAbilities().mayBuild) return InteractionResult.PASS;

        int index = this.slotAt(hit);
        ItemStack held = player.getItemInHand(hand);
        ItemStack stored = this.getWeapon(index);
        if (!stored.isEmpty()) {
            // An occupied slot with a non-empty hand consumes the click without changing anything.
            if (!held.isEmpty()) return InteractionResult.CONSUME;
            // Clients only report success, through sidedSuccess, and the server makes the actual
            // change.
            if (!this.level().isClientSide) {
                if (player.isShiftKeyDown()) this.rotateWeapon(index);
                else {
                    // The copy is taken before clearing so the player gets a stack of their own.
                    // The hand is known to be empty at this point.
                    ItemStack taken = stored.copy();
                    this.setWeapon(index, ItemStack.EMPTY);
                    player.setItemInHand(hand, taken);
                }
            }
        } else {
            if (held.isEmpty()) return InteractionResult.PASS;
            if (!this.level().isClientSide) {
                this.setWeapon(index, held);
                // Creative players (instabuild) keep their item while the rack still receives a
                // copy.
                if (!player.getAbilities().instabuild) held.shrink(1);
            }
        }
        if (!this.level().isClientSide) this.playSound(SoundEvents.ITEM_FRAME_ADD_ITEM, 0.6F, 1.0F);
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /**
     * The removed check stops a second call from dropping the contents twice. In creative only the
     * rack item is withheld, and the weapons still drop. Slots are cleared even when drops are
     * off.
     */
    private void breakRack(boolean creative) {
        if (this.isRemoved()) return;
        this.discard();
        if (this.level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) {
            if (!creative) this.spawnAtLocation(this.getPickResult());
            for (int i = 0; i < 3; i++) if (!this.getWeapon(i).isEmpty()) this.spawnAtLocation(this.getWeapon(i).copy());
        }
        for (int i = 0; i < 3; i++) this.setWeapon(i, ItemStack.EMPTY);
        this.playSound(SoundEvents.ITEM_BREAK, 1.0F, 1.0F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false means the hit is not treated as landing.
        if (this.isInvulnerableTo(source) || this.isRemoved()) return false;
        // Players who may not build, or who are spectating, cannot break the rack. Non-player
        // sources fall through.
        if (source.getEntity() instanceof Player player && (player.isSpectator() || !player.getAbilities().mayBuild)) return false;
        // Any accepted damage breaks the rack in a single hit, whatever the amount.
        if (!this.level().isClientSide) this.breakRack(source.getEntity() instanceof Player player && player.getAbilities().instabuild);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs once every 20 ticks and only while the blocks around the rack are loaded, so
        // footing in an unloaded chunk is not judged missing.
        if (!this.level().isClientSide && this.tickCount % 20 == 0
                && this.level().hasChunksAt(this.blockPosition().offset(-2, -1, -2), this.blockPosition().offset(2, 4, 2))
                && !this.supported()) this.breakRack(false);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("RackRotations", this.entityData.get(ROTATIONS));
        // Empty slots are left out of the tag, and loading reads a missing key as empty.
        for (int i = 0; i < 3; i++) if (!this.getWeapon(i).isEmpty()) tag.put("Weapon" + i, this.getWeapon(i).save(new CompoundTag()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Type 10 is the compound tag. setWeapon resets rotation bits, so the rotations have to be
        // restored after the slots, as the next line does.
        for (int i = 0; i < 3; i++) this.setWeapon(i, tag.contains("Weapon" + i, 10) ? ItemStack.of(tag.getCompound("Weapon" + i)) : ItemStack.EMPTY);
        // Masked to nine bits, so stray high bits in the tag cannot leak into the packed value.
        this.entityData.set(ROTATIONS, tag.getInt("RackRotations") & 0x1FF);
        // Rebuilds the box from the loaded position and yaw.
        this.updateBounds();
    }

    /**
     * Uses Forge's spawn packet so clients can create this modded entity type.
     */
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket() { return NetworkHooks.getEntitySpawningPacket(this); }
}
