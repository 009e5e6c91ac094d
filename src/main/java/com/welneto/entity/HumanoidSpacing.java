/*
 * Makes players and InvaderEntity bodies solid against each other while InvaderEntity.RIGID is
 * set. It turns nearby bodies into extra collision shapes for a swept move, clips horizontal
 * motion against them, and pushes overlapping bodies apart by at most 0.2 per call. Only the side
 * that runs an entity's movement applies this: the local client for its own player and the server
 * for other bodies. A body holding a one-handed sword or tachi, or facing one, is treated as at
 * least one block wide, and as at least two blocks tall when fully standing. Grappling pairs,
 * riders of the same vehicle and player-to-player pairs never block each other.
 */
package com.welneto.entity;

import com.welneto.compat.CriticalBodyCollision;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.Style;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

public final class HumanoidSpacing {
    /**
     * Minimum footprint width, in blocks, of a padded body.
     */
    private static final double BODY_WIDTH = 1.0D;
    private HumanoidSpacing() {}

    /**
     * The cast assumes both accepted kinds are LivingEntity. Sleeping, riding, noclip and
     * spectating bodies take no part.
     */
    private static boolean body(Entity entity) {
        return (entity instanceof Player || entity instanceof InvaderEntity)
            && entity.isAlive()
            && !entity.isSpectator()
            && !entity.noPhysics
            && !entity.isPassenger()
            && !((LivingEntity) entity).isSleeping()
            && !CriticalBodyCollision.active(entity);
    }

    /**
     * Players are handled only on their own local client, and other bodies only on the server, so
     * one move is never adjusted on both sides.
     */
    private static boolean ownsMovement(Entity mover) {
        if (!InvaderEntity.RIGID || !body(mover)) return false;
        if (mover instanceof Player player) return player.level().isClientSide && player.isLocalPlayer();
        return !mover.level().isClientSide;
    }

    private static boolean blocks(Entity mover, Entity other) {
        if (other == mover || !body(other) || mover.isPassengerOfSameVehicle(other)) return false;
        // A player is blocked only by InvaderEntity bodies, so players pass through each other.
        if (mover instanceof Player && !(other instanceof InvaderEntity)) return false;
        // Grappling in either direction lets the pair overlap.
        return !grappling(mover, other) && !grappling(other, mover);
    }

    private static boolean grappling(Entity actor, Entity other) {
        LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(actor, LivingEntityPatch.class);
        return patch != null && patch.getGrapplingTarget() == other;
    }

    /**
     * True only when the main hand holds a sword or tachi in the one-handed style, or in the style
     * whose string form is er_animations:mixed. Without a patch or item capability, the result is
     * false.
     */
    private static boolean needsExtraSpacing(Entity entity) {
        LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        if (patch == null) return false;

        CapabilityItem weapon = patch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        if (weapon == null) return false;

        WeaponCategory category = weapon.getWeaponCategory();
        if (category != CapabilityItem.WeaponCategories.SWORD && category != CapabilityItem.WeaponCategories.TACHI)
            return false;

        Style style = weapon.getStyle(patch);
        return style == CapabilityItem.Styles.ONE_HAND || (style != null && "er_animations:mixed".equals(style.toString()));
    }

    /**
     * Non-owners get the vanilla list back unchanged. Otherwise body shapes are added around the
     * mover's current box.
     */
    public static List<VoxelShape> movementShapes(Entity mover, AABB sweptBox, List<VoxelShape> vanilla) {
        if (!ownsMovement(mover)) return vanilla;
        return shapesAt(mover, mover.getBoundingBox(), sweptBox, vanilla);
    }

    /**
     * Gives the centre distance at which two bodies touch: half the sum of their widths. With
     * extra spacing each width counts as at least 1.0. Two 0.6-wide bodies therefore give 1.0 with
     * extra spacing and 0.6 without.
     */
    public static double forecastSeparation(Entity mover, Entity other) {
        boolean extra = body(mover) && blocks(mover, other)
            && (needsExtraSpacing(mover) || needsExtraSpacing(other));
        return (Math.max(mover.getBbWidth(), extra ? BODY_WIDTH : 0.0D)
            + Math.max(other.getBbWidth(), extra ? BODY_WIDTH : 0.0D)) * 0.5D;
    }

    /**
     * Same as movementShapes, but for a given box. It checks only RIGID and body status, not which
     * side owns the movement.
     */
    public static List<VoxelShape> forecastShapes(Entity mover, AABB nativeBox, AABB sweptBox, List<VoxelShape> vanilla) {
        if (!InvaderEntity.RIGID || !body(mover)) return vanilla;
        return shapesAt(mover, nativeBox, sweptBox, vanilla);
    }

    private static List<VoxelShape> shapesAt(Entity mover, AABB nativeBox, AABB sweptBox, List<VoxelShape> vanilla) {
        AABB logical = bodyBox(nativeBox, standingBody(mover));
        // The search margin is half the padding growth plus 0.5, with 0.4 as the minimum. A
        // 0.6-wide native box padded to 1.0 gives 0.2 + 0.5 = 0.7.
        double xPad = Math.max(0.4D, ((logical.getXsize() - nativeBox.getXsize()) * 0.5D) + 0.5D);
        double zPad = Math.max(0.4D, ((logical.getZsize() - nativeBox.getZsize()) * 0.5D) + 0.5D);
        List<Entity> others = mover.level().getEntities(mover,
            sweptBox.inflate(xPad, 2.0D, zPad), candidate -> blocks(mover, candidate));
        // The same list instance comes back when nothing blocks, and a copy only when shapes are
        // added.
        if (others.isEmpty()) return vanilla;

        ArrayList<VoxelShape> result = new ArrayList<>(vanilla);
        boolean ownSpacing = needsExtraSpacing(mover);
        for (Entity other : others) {
            boolean extra = ownSpacing || needsExtraSpacing(other);
            // The other body is grown by the mover's own padding, so testing the mover's native
            // box against it matches testing the two padded bodies.
            AABB obstacle = extra
                ? movementObstacle(nativeBox, logical, bodyBox(other.getBoundingBox(), standingBody(other)))
                : other.getBoundingBox();
            result.add(Shapes.create(obstacle));
        }
        return result;
    }

    public static Vec3 clipHorizontal(Entity mover, Vec3 movement) {
        // Vertical-only or zero horizontal motion is returned untouched.
        if (!ownsMovement(mover) || (movement.x == 0.0D && movement.z == 0.0D)) return movement;

        AABB box = mover.getBoundingBox();
        // The empty vanilla list means only body shapes are collected here.
        List<VoxelShape> bodies = movementShapes(mover, box.expandTowards(movement), List.of());
        if (bodies.isEmpty()) return movement;
        // Clip against the body shapes at the destination height, resolving
        // the larger horizontal axis first.
        AABB atHeight = box.move(0.0D, movement.y, 0.0D);
        double x = movement.x;
        double z = movement.z;
        // Ties go to X first.
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst) {
            z = Shapes.collide(Direction.Axis.Z, atHeight, bodies, z);
            atHeight = atHeight.move(0.0D, 0.0D, z);
        }
        x = Shapes.collide(Direction.Axis.X, atHeight, bodies, x);
        if (!zFirst) z = Shapes.collide(Direction.Axis.Z, atHeight.move(x, 0.0D, 0.0D), bodies, z);
        // When no body clipped the motion, the original vector instance is returned.
        if (x == movement.x && z == movement.z) return movement;

        Vec3 clipped = new Vec3(x, movement.y, z);
        // Vanilla collision then runs on the clipped vector, with body boxes removed, so blocks
        // and other entities still limit it.
        List<VoxelShape> nativeShapes = mover.level().getEntityCollisions(mover, box.expandTowards(clipped));
        nativeShapes = withoutVerticalBodies(mover, clipped, nativeShapes);
        return Entity.collideBoundingBox(mover, clipped, box, mover.level(), nativeShapes);
    }

    /**
     * Drops shapes whose bounds exactly equal a nearby InvaderEntity::isBody entity's bounding
     * box, so vanilla vertical collision ignores those bodies. Empty shapes are kept, and any
     * shape that does not match exactly stays.
     */
    public static List<VoxelShape> withoutVerticalBodies(Entity mover, Vec3 movement, List<VoxelShape> original) {
        if (!ownsMovement(mover) || original.isEmpty()) return original;
        List<Entity> bodies = mover.level().getEntities(mover,
            mover.getBoundingBox().expandTowards(movement).inflate(1.0D, 2.0D, 1.0D),
            InvaderEntity::isBody);
        if (bodies.isEmpty()) return original;
        return original.stream()
            .filter(shape -> shape.isEmpty()
                || bodies.stream().noneMatch(other -> other.getBoundingBox().equals(shape.bounds())))
            .toList();
    }

    private static boolean standingBody(Entity entity) {
        return standingHeight(entity.getPose() == Pose.STANDING, entity.getBoundingBox().getYsize(),
            entity.getDimensions(Pose.STANDING).height);
    }

    /**
     * The 1.0E-5 tolerance absorbs rounding: a height of 1.79999 still counts as standing for a
     * normal height of 1.8.
     */
    static boolean standingHeight(boolean standingPose, double actualHeight, double normalHeight) {
        return standingPose && actualHeight + 1.0E-5D >= normalHeight;
    }

    /**
     * Widens narrow boxes symmetrically to 1.0 and leaves wider ones as they are. A standing box
     * is raised to at least 2.0 tall from minY. A standing 0.6 x 1.8 box gets 0.2 added on each
     * side and becomes 1.0 x 2.0.
     */
    static AABB bodyBox(AABB nativeBox, boolean standing) {
        double xPadding = Math.max(0.0D, (BODY_WIDTH - nativeBox.getXsize()) * 0.5D);
        double zPadding = Math.max(0.0D, (BODY_WIDTH - nativeBox.getZsize()) * 0.5D);
        double height = standing ? Math.max(2.0D, nativeBox.getYsize()) : nativeBox.getYsize();
        return new AABB(
            nativeBox.minX - xPadding, nativeBox.minY, nativeBox.minZ - zPadding,
            nativeBox.maxX + xPadding, nativeBox.minY + height, nativeBox.maxZ + zPadding);
    }

    static AABB movementObstacle(AABB nativeMover, AABB mover, AABB other) {
        double x = Math.max(0.0D, (mover.getXsize() - nativeMover.getXsize()) * 0.5D);
        double z = Math.max(0.0D, (mover.getZsize() - nativeMover.getZsize()) * 0.5D);
        // The mover's extra height is added below the other body. Taller logical movers therefore
        // meet it earlier when moving downward into it.
        double top = Math.max(0.0D, mover.maxY - nativeMover.maxY);
        AABB obstacle = new AABB(
            other.minX - x, other.minY - top, other.minZ - z,
            other.maxX + x, other.maxY, other.maxZ + z);
        if (!mover.intersects(other)) return obstacle;

        // Already overlapping: only block on the far side of the mover's native
        // face along the shallower exit axis, so motion away stays free.
        double dx = other.getCenter().x - mover.getCenter().x;
        double dz = other.getCenter().z - mover.getCenter().z;
        boolean xDirection = Math.abs(dx) > 1.0E-7D;
        boolean zDirection = Math.abs(dz) > 1.0E-7D;
        // With coincident centres there is no exit direction, so the full obstacle is kept.
        if (!xDirection && !zDirection) return obstacle;
        double exitX = dx >= 0.0D ? mover.maxX - other.minX : other.maxX - mover.minX;
        double exitZ = dz >= 0.0D ? mover.maxZ - other.minZ : other.maxZ - mover.minZ;
        // Uses Z when X gives no direction, or when both do and the Z exit is shorter. The
        // half-box starts at the mover's native face and reaches at least 0.0001 past it, so it is
        // never flat.
        if (!xDirection || (zDirection && exitX > exitZ)) {
            return dz > 0.0D
                ? new AABB(obstacle.minX, obstacle.minY, nativeMover.maxZ,
                    obstacle.maxX, obstacle.maxY, Math.max(obstacle.maxZ, nativeMover.maxZ + 0.0001D))
                : new AABB(obstacle.minX, obstacle.minY, Math.min(obstacle.minZ, nativeMover.minZ - 0.0001D),
                    obstacle.maxX, obstacle.maxY, nativeMover.minZ);
        }
        return dx > 0.0D
            ? new AABB(nativeMover.maxX, obstacle.minY, obstacle.minZ,
                Math.max(obstacle.maxX, nativeMover.maxX + 0.0001D), obstacle.maxY, obstacle.maxZ)
            : new AABB(Math.min(obstacle.minX, nativeMover.minX - 0.0001D), obstacle.minY, obstacle.minZ,
                nativeMover.minX, obstacle.maxY, obstacle.maxZ);
    }

    /**
     * Moves the mover at most once per call. It returns true as soon as one neighbour's push
     * actually changes its position, and otherwise tries the next neighbour.
     */
    public static boolean separate(Entity mover, Predicate<Entity> solid) {
        if (!ownsMovement(mover)) return false;
        AABB nativeBox = mover.getBoundingBox();
        // Padded one-block body, used when either side needs extra spacing.
        AABB me = bodyBox(nativeBox, false);
        // The search margin is half the padding plus 0.5. The vertical 0.06 matches the resting
        // tolerance used in separation.
        double xPad = ((me.getXsize() - nativeBox.getXsize()) * 0.5D) + 0.5D;
        double zPad = ((me.getZsize() - nativeBox.getZsize()) * 0.5D) + 0.5D;
        boolean ownSpacing = needsExtraSpacing(mover);
        for (Entity other : mover.level().getEntities(mover,
                nativeBox.inflate(xPad, 0.06D, zPad),
                candidate -> solid.test(candidate) && blocks(mover, candidate))) {
            boolean extra = ownSpacing || needsExtraSpacing(other);
            AABB it = extra ? bodyBox(other.getBoundingBox(), false) : other.getBoundingBox();
            // Both boxes are padded together or neither is, so the overlap is measured on matching
            // shapes.
            Vec3 step = separation(extra ? me : nativeBox, it, mover.getId(), other.getId());
            // Identity comparison works because separation returns the Vec3.ZERO constant itself
            // when no push is needed.
            if (step == Vec3.ZERO) continue;

            boolean grounded = mover.onGround();
            Vec3 before = mover.position();
            // MoverType.SELF runs normal collision, so blocks can shorten or stop the push.
            mover.move(MoverType.SELF, step);
            // A move with no vertical part registers no vertical collision, which would clear the
            // ground flag, so the flag is restored.
            if (grounded && !mover.onGround()) mover.setOnGround(true);
            // Report success only if the entity actually moved.
            if (mover.position().distanceToSqr(before) > 1.0E-12D) return true;
        }
        return false;
    }

    /**
     * Pushes me away from other, along the line between their centres, by just enough to clear the
     * nearer axis, capped at 0.2.
     */
    static Vec3 separation(AABB me, AABB other, int myId, int otherId) {
        final double eps = 1.0E-5D;
        double overlapX = Math.min(me.maxX, other.maxX) - Math.max(me.minX, other.minX);
        double overlapZ = Math.min(me.maxZ, other.maxZ) - Math.max(me.minZ, other.minZ);
        if (overlapX <= eps || overlapZ <= eps) return Vec3.ZERO;
        // Only separate bodies that overlap vertically or where one rests on the other's top.
        boolean onTop = me.minY >= other.maxY - 0.06D && me.minY <= other.maxY + 0.06D;
        boolean inside = me.minY < other.maxY - 0.06D && me.maxY > other.minY + 0.06D;
        if (!onTop && !inside) return Vec3.ZERO;

        double dx = me.getCenter().x - other.getCenter().x;
        double dz = me.getCenter().z - other.getCenter().z;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Coincident centres are split by id: the lower id goes toward -X and the higher toward
        // +X, so the two bodies move apart.
        if (length < 1.0E-7D) {
            dx = myId < otherId ? -1.0D : 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }
        dx /= length;
        dz /= length;

        // Dividing the overlap by the direction component turns it into the distance along the
        // unit direction needed to clear that axis. An axis with no component can never be the
        // limit.
        double exitX = Math.abs(dx) < 1.0E-7D
            ? Double.POSITIVE_INFINITY
            : ((dx > 0.0D ? other.maxX - me.minX : me.maxX - other.minX) / Math.abs(dx));
        double exitZ = Math.abs(dz) < 1.0E-7D
            ? Double.POSITIVE_INFINITY
            : ((dz > 0.0D ? other.maxZ - me.minZ : me.maxZ - other.minZ) / Math.abs(dz));
        // Example: me spans x -0.2..0.8 and other spans x -0.5..0.5 at the same z. The direction
        // is (1, 0), exitX = 0.5 + 0.2 = 0.7 and exitZ is infinite, so the step is min(0.2,
        // 0.7001) = 0.2.
        double step = Math.min(0.2D, Math.min(exitX, exitZ) + 0.0001D);
        return new Vec3(dx * step, 0.0D, dz * step);
    }
}
