package com.welneto.command;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;

/**
 * Fires synthetic arrows, snowballs and fireballs at a duelist invader
 * standing on an open floor, then lets a skeleton archer shoot at it,
 * and logs how many of each kind hit.
 *
 * Armed by {@code -Dbksinvaders.threattest=true}; runs on the server
 * thread in the overworld.
 */
public final class ThreatTest {

    private static @Nullable InvaderEntity invader;
    private static @Nullable ServerLevel level;
    /**
     * A negative count means no run is active; tick() does nothing until start() sets it to 0, and
     * report() with end set puts it back to -1.
     */
    private static int ticks = -1;
    private static int shots;
    /**
     * Indexed by shot kind: 0 arrows, 1 snowballs, 2 fireballs, the same order as NAMES.
     */
    private static final int[] fired = new int[3];
    private static final int[] hit = new int[3];

    private static int lastShot = -1;
    private static int lastKind;
    /**
     * Set once the latest shot has been judged, so each synthetic shot adds at most one hit.
     */
    private static boolean counted;

    private static @Nullable Skeleton archer;
    private static final java.util.Set<Integer> seenArrows = new java.util.HashSet<>();
    private static int archerShots;
    private static int archerHits;
    /** Where each archer arrow was last seen, kept until the arrow is
     *  removed so its landing spot can be judged. */
    private static final java.util.Map<Arrow, net.minecraft.world.phys.Vec3> arrowAt =
            new java.util.HashMap<>();
    private static int prevHurt;

    private ThreatTest() {}

    private static @Nullable Entity shot;
    private static @Nullable net.minecraft.world.phys.Vec3 shotAt;

    public static void start(ServerLevel lv) {
        if (!Boolean.getBoolean("bksinvaders.threattest")) return;
        BlockPos floor = new BlockPos(400, 150, 400);
        // An open stone floor for the test, with no roof above it.
        for (int fx = -24; fx <= 24; fx++)
            for (int fz = -24; fz <= 24; fz++)
                lv.setBlock(floor.offset(fx, -1, fz), Blocks.STONE.defaultBlockState(), 3);
        // Keep the chunks around the floor loaded for the whole run.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                lv.setChunkForced((floor.getX() >> 4) + dx, (floor.getZ() >> 4) + dz, true);

        InvaderEntity inv = InvaderEntities.INVADER.get().create(lv);
        Husk dummy = EntityType.HUSK.create(lv);
        if (inv == null || dummy == null) return;
        inv.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, 0f, 0f);
        inv.dressAs(Personality.of(Archetype.DUELIST, 8),
                InvaderEntity.weaponNamed(WeaponFamily.GREATSWORD.eggWeapon), "Dodger", "", lv.getRandom());
        inv.finishSpawn(lv);
        lv.addFreshEntity(inv);
        // The dummy stands 20 blocks away as a target and does nothing
        // else: this test is about dodging shots, not about fighting.
        dummy.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 20.5, 180f, 0f);
        dummy.setNoAi(true);
        dummy.setInvulnerable(true);
        lv.addFreshEntity(dummy);
        inv.setTarget(dummy);

        invader = inv;
        level = lv;

        boolean gov = Boolean.getBoolean("bksinvaders.threatoff");
        com.welneto.pvp.DuelGoal.threatsOff = gov;
        com.welneto.pvp.DuelGoal.threatWatch = l ->
                com.welneto.BksInvaders.LOGGER.info("[invaders threattest] t={} {}", ticks, l);

        ticks = 0;
        com.welneto.BksInvaders.LOGGER.info(
                "[invaders threattest] started: {} vs shots from its side", inv.getName().getString());
    }

    public static void tick() {
        if (ticks < 0 || invader == null || level == null) return;
        ticks++;
        InvaderEntity inv = invader;
        if (!inv.isAlive()) { report("the invader died"); return; }
        // Full health every tick keeps the invader alive through all shots, and putting out fire
        // stops burn damage from raising hurtTime and being counted as a hit for a later shot.
        inv.setHealth(inv.getMaxHealth());
        inv.clearFire();
        if (inv.getTarget() != null && inv.distanceTo(inv.getTarget()) < 6f) {
            // Keep the target at a distance: move it 18 blocks away
            // along z, on the side the invader faces.
            LivingEntity t = inv.getTarget();
            t.teleportTo(t.getX(), t.getY(), t.getZ() > inv.getZ()
                    ? inv.getZ() - 18.0 : inv.getZ() + 18.0);
        }

        // A shot counts as a hit if the invader was hurt soon after it was fired.
        if (shot != null && !counted && inv.hurtTime > 0 && ticks - lastShot < 40) {
            hit[lastKind]++;
            counted = true;
        }
        if (shot != null && !counted) {
            // Otherwise a removed shot counts if it was last seen close
            // to the invader.
            if (shot.isRemoved()) {
                // A shot removed more than 1.6 blocks from the centre of the invader's box counts
                // as fired but not hit.
                if (shotAt != null && shotAt.distanceTo(inv.getBoundingBox().getCenter()) < 1.6) hit[lastKind]++;
                counted = true;
            } else {
                // Updated every tick while the shot flies, so the spot is at most one tick old
                // when it disappears.
                shotAt = shot.position();
            }
        }
        // A shot every 30 ticks, the kind rotating so all three get judged;
        // the last one is fired 60 ticks before the archer comes.
        if (ticks > 60 && ticks % 30 == 0 && ticks <= 47 * 30) {
            shoot(inv, shots % 3);
            shots++;
        }

        // Then a skeleton archer shoots real arrows at the invader.
        if (ticks == 47 * 30 + 60) {
            report("synthetic shots done", false);
            Skeleton sk = EntityType.SKELETON.create(level);
            if (sk != null) {
                sk.moveTo(inv.getX() + 16.0, inv.getY(), inv.getZ(), 90f, 0f);
                sk.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
                sk.setInvulnerable(true);
                level.addFreshEntity(sk);
                sk.setTarget(inv);
                archer = sk;
            }
        }
        if (archer != null && ticks > 47 * 30 + 60) {
            // Set again every tick so the skeleton stays on the invader.
            archer.setTarget(inv);
            // Arrows are judged by where they were last seen before
            // being removed.
            for (Arrow a : level.getEntitiesOfClass(Arrow.class,
                    inv.getBoundingBox().inflate(48.0), ar -> ar.getOwner() == archer)) {
                // Arrow ids are remembered so an arrow seen on many ticks is counted once.
                if (seenArrows.add(a.getId())) archerShots++;
                arrowAt.put(a, a.position());
            }
            java.util.Iterator<java.util.Map.Entry<Arrow, net.minecraft.world.phys.Vec3>> gone =
                    arrowAt.entrySet().iterator();
            while (gone.hasNext()) {
                java.util.Map.Entry<Arrow, net.minecraft.world.phys.Vec3> arr = gone.next();
                if (arr.getKey().isRemoved()) {
                    // A wider radius than the 1.6 used for synthetic shots.
                    if (arr.getValue().distanceTo(inv.getBoundingBox().getCenter()) < 3.5) archerHits++;
                    gone.remove();
                }
            }
        }
        prevHurt = inv.hurtTime;
        // Tick 2070: the archer gets 600 ticks, 30 seconds at 20 ticks a second.
        if (ticks == 47 * 30 + 60 + 600) {
            com.welneto.BksInvaders.LOGGER.info("[invaders threattest] skeleton archer: {} arrows, {} hit",
                    archerShots, archerHits);
            if (archer != null) archer.discard();
            report("done", true);
        }
    }

    private static void shoot(InvaderEntity inv, int kind) {
        ServerLevel lv = level;
        // shots is still this shot's index here; the side flips every three shots, so shots 0 to 2
        // come from +14 and 3 to 5 from -14.
        double side = (shots / 3 % 2 == 0) ? 14.0 : -14.0;
        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(
                inv.getX() + side, inv.getY() + 1.6, inv.getZ() + 2.0);
        // Aimed at where the invader will be when the shot arrives.
        double speed = kind == 0 ? 2.6 : kind == 1 ? 1.1 : 1.0;
        // Flight time in ticks: the muzzle is sqrt(14*14 + 2*2) = 14.14 blocks away, so an arrow
        // takes about 5.4 ticks, a snowball 12.9 and a fireball 14.1.
        double flight = Math.sqrt(side * side + 4.0) / speed;
        net.minecraft.world.phys.Vec3 to = inv.position()
                .add(inv.getDeltaMovement().scale(flight)).add(0, 1.1, 0);
        net.minecraft.world.phys.Vec3 dir = to.subtract(from).normalize();
        switch (kind) {
            case 0 -> {
                Arrow a = new Arrow(lv, from.x, from.y, from.z);
                a.pickup = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
                // The small upward bias makes up for gravity over the flight; the snowball,
                // slower, gets more.
                a.shoot(dir.x, dir.y + 0.02, dir.z, 2.6F, 0F);
                lv.addFreshEntity(a);
                shot = a;
            }
            case 1 -> {
                Snowball s = new Snowball(lv, from.x, from.y, from.z);
                s.shoot(dir.x, dir.y + 0.12, dir.z, 1.1F, 0F);
                lv.addFreshEntity(s);
                shot = s;
            }
            default -> {
                SmallFireball f = new SmallFireball(lv, from.x, from.y, from.z,
                        dir.x * 0.6, dir.y * 0.6, dir.z * 0.6);
                // One block per tick, the fireball speed assumed in the flight time.
                f.setDeltaMovement(dir.scale(1.0));
                lv.addFreshEntity(f);
                shot = f;
            }
        }
        fired[kind]++;
        lastShot = ticks;
        lastKind = kind;
        counted = false;
        // Starting from the muzzle 14 blocks away means a shot removed before it is first seen is
        // judged a miss.
        shotAt = from;
    }

    private static final String[] NAMES = {"arrows", "snowballs", "fireballs"};

    /**
     * Ends the run.
     */
    private static void report(String why) { report(why, true); }

    private static void report(String why, boolean end) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++)
            sb.append(String.format(java.util.Locale.ROOT, " %s %d fired %d hit;",
                    NAMES[i], fired[i], hit[i]));
        com.welneto.BksInvaders.LOGGER.info("[invaders threattest] {}:{}", why, sb);
        if (end) {
            com.welneto.pvp.DuelGoal.threatWatch = null;
            ticks = -1;
            // Stops the server once a test run has finished.
            if (level != null && Boolean.getBoolean("bksinvaders.threattest"))
                level.getServer().halt(false);
        }
    }
}
