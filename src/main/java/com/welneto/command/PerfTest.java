package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Measures how much a fight between invaders costs the server tick. Dev-only: runs with
 * {@code -Dbksinvaders.perftest=true}.
 *
 * <p>A cleared stone floor is prepared and an invulnerable fake player stands in its middle. Each
 * stage spawns its fighters in pairs, keeps them alive and fighting their partner, and averages the
 * real tick time once the stage has settled. Stage one (100 zombies) calibrates the cost of a
 * zombie against the empty stage; the run stops early once a tick takes over 250 ms on average,
 * then logs a summary and halts the server.
 */
public final class PerfTest {

    // Fighters per stage: nothing, 100 zombies for calibration, then growing invader counts.
    private static final int[] COUNT = {0, 100, 14, 50, 100, 200, 400, 800};
    /**
     * Parallel to COUNT: true where a stage spawns invaders, false for zombies or nothing.
     */
    private static final boolean[] INVADERS = {false, false, true, true, true, true, true, true};
    // Ticks a stage runs before it is timed, then ticks it is timed for.
    private static final int SETTLE = 100;
    private static final int MEASURE = 200;
    private static final BlockPos AT = new BlockPos(1200, 150, 400);

    /**
     * -1 while no run is going; tickStart() and tick() do nothing then.
     */
    private static int ticks = -1;
    private static int stage;
    @Nullable
    private static ServerLevel level;
    @Nullable
    private static ServerPlayer dummy;
    private static final List<Mob> mobs = new ArrayList<>();
    /**
     * Set at tickStart(); the span up to the next tick() is the cost of that tick.
     */
    private static long started;
    private static long sum;
    private static long worst;
    private static int counted;
    /**
     * Indexed by stage. A stage skipped after the 250 ms stop stays 0, and the summary leaves it
     * out.
     */
    private static final double[] mean = new double[COUNT.length];
    private static final double[] worstMs = new double[COUNT.length];

    private PerfTest() {
    }

    private static void log(String line, Object... args) {
        BksInvaders.LOGGER.info("[invaders perftest] " + line, args);
    }

    /** Run with {@code -Dbksinvaders.perftest=true} on the dev server. */
    public static void start(ServerLevel lv) {
        if (!Boolean.getBoolean("bksinvaders.perftest")) return;
        level = lv;
        // 13x13 forced chunks around AT. x 1200 is chunk 75, so chunks 69..81 cover blocks
        // 1104..1311 and enclose the floor's 1110..1290. z works the same way.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            lv.setChunkForced((AT.getX() >> 4) + dx, (AT.getZ() >> 4) + dz, true);
        }
        // A 181x181 stone floor one block below AT, with four layers of air cleared above it.
        for (BlockPos q : BlockPos.betweenClosed(AT.offset(-90, -1, -90), AT.offset(90, -1, 90))) {
            lv.setBlockAndUpdate(q, Blocks.STONE.defaultBlockState());
        }
        for (BlockPos q : BlockPos.betweenClosed(AT.offset(-90, 0, -90), AT.offset(90, 3, 90))) {
            lv.setBlockAndUpdate(q, Blocks.AIR.defaultBlockState());
        }
        // A name-based UUID gives the fake player the same profile every run.
        var p = FakePlayerFactory.get(lv,
                new GameProfile(UUID.nameUUIDFromBytes("bks_perf_test".getBytes()), "Perf"));
        p.setPos(AT.getX() + 0.5, AT.getY(), AT.getZ() + 0.5);
        p.setInvulnerable(true);
        dummy = p;
        ticks = 0;
        stage = 0;
        log("started: {} s per stretch", (SETTLE + MEASURE) / 20);
    }

    public static void tickStart() {
        if (ticks >= 0) started = System.nanoTime();
    }

    public static void tick() {
        if (ticks < 0 || level == null || dummy == null) return;
        // On the first tick started may be stale or zero. Only ticks after SETTLE are summed, so
        // that sample never counts.
        long spent = System.nanoTime() - started;
        ticks++;
        // Ticks 101..300 are timed, exactly MEASURE = 200 samples.
        if (ticks > SETTLE) {
            sum += spent;
            worst = Math.max(worst, spent);
            counted++;
        }
        // Keep every fighter alive and locked on its partner so the fights last the whole stage.
        for (int i = 0; i < mobs.size(); i++) {
            Mob m = mobs.get(i);
            if (m.isAlive()) {
                // Below 40 % health a fighter is healed to full, so fights rarely end in a death.
                if (m.getHealth() < m.getMaxHealth() * 0.4f) m.setHealth(m.getMaxHealth());
                // Partners are neighbours in the list: 0 with 1, 2 with 3. A fighter without a
                // live partner keeps its current target.
                Mob foe = (i ^ 1) < mobs.size() ? mobs.get(i ^ 1) : null;
                if (foe != null && foe.isAlive() && m.getTarget() != foe) m.setTarget(foe);
            }
        }
        if (dummy.getHealth() < dummy.getMaxHealth()) dummy.setHealth(dummy.getMaxHealth());
        if (ticks < SETTLE + MEASURE) return;

        // Converts nanoseconds to milliseconds. counted is 200 here, never zero.
        mean[stage] = (double) sum / counted / 1e6;
        worstMs[stage] = worst / 1e6;
        String what = COUNT[stage] == 0 ? "nothing" : COUNT[stage]
                + (INVADERS[stage] ? " invaders" : " zombies") + " fighting in pairs";
        log("{}: a server tick takes {} ms on average (worst {} ms), {} alive", what,
                String.format("%.3f", mean[stage]), String.format("%.2f", worstMs[stage]),
                mobs.stream().filter(LivingEntity::isAlive).count());
        // Fighters are removed before the next stage so no two stages overlap.
        for (Mob m : mobs) m.discard();
        mobs.clear();
        sum = 0;
        worst = 0;
        counted = 0;
        ticks = 0;
        stage++;
        // The check applies once any stage from index 2 on has finished, so zombies never trigger
        // it. Setting stage past the end skips straight to the summary.
        if (stage >= 3 && mean[stage - 1] > 250) {
            log("a tick past 250 ms: no more");
            stage = COUNT.length;
        }
        if (stage < COUNT.length) {
            int n = COUNT[stage];
            for (int i = 0; i < n; i++) {
                // Fighters stand in pairs, 3 blocks apart, on a grid with 7 blocks between pairs.
                int pair = i / 2;
                // Rows hold 20 pairs centred on AT: pair 0 stands at x offsets -68 and -65, pair
                // 19 at 65 and 68. 800 fighters fill 20 rows, the last at z offset +66.5, inside
                // the ±90 floor.
                double x = AT.getX() + 0.5 + (pair % 20 - 9.5) * 7 + (i % 2 == 0 ? -1.5 : 1.5);
                double z = AT.getZ() + 0.5 + (pair / 20 - 9.5) * 7;
                Mob m;
                if (INVADERS[stage]) {
                    InvaderEntity inv = InvaderEntities.INVADER.get().create(level);
                    if (inv == null) continue;
                    inv.moveTo(x, AT.getY(), z, 0, 0);
                    var all = Archetype.ALL.toArray(new Archetype[0]);
                    var classes = new WeaponFamily[]{WeaponFamily.STRAIGHT_SWORD, WeaponFamily.GREATSWORD,
                            WeaponFamily.KATANA, WeaponFamily.COLOSSAL};
                    // The same fixed difficulty for every fighter.
                    inv.dressAs(Personality.of(all[i % all.length], 5),
                            InvaderEntity.weaponNamed(classes[i % classes.length].eggWeapon),
                            "Perf " + i, "", level.getRandom());
                    inv.finishSpawn(level);
                    m = inv;
                } else {
                    Zombie zb = EntityType.ZOMBIE.create(level);
                    if (zb == null) continue;
                    zb.moveTo(x, AT.getY(), z, 0, 0);
                    // Keeps the zombies from despawning mid-stage.
                    zb.setPersistenceRequired();
                    m = zb;
                }
                level.addFreshEntity(m);
                mobs.add(m);
            }
        } else {
            // Example: 0.5 ms empty and 3.5 ms with 100 zombies gives 0.03 ms per zombie.
            double zombie = (mean[1] - mean[0]) / 100;
            log("a zombie costs {} ms a tick (100 fighting)", String.format("%.4f", zombie));
            // Starts at index 2, the first invader stage.
            for (int k = 2; k < COUNT.length; k++) {
                if (mean[k] <= 0) continue;
                // Example: 100 invaders at 12.5 ms, with 0.5 ms empty, gives 0.12 ms each, or 4
                // zombies at 0.03 ms.
                double each = (mean[k] - mean[0]) / COUNT[k];
                // Ticks a second assume a 50 ms budget: 100 ms a tick gives 10, and anything at or
                // under 50 ms gives 20.
                log("{} invaders: {} ms a tick ({} ticks a second), {} ms each = {} zombies",
                        COUNT[k], String.format("%.1f", mean[k]),
                        String.format("%.1f", Math.min(20, 1000 / Math.max(50, mean[k]))),
                        String.format("%.4f", each), zombie > 0 ? String.format("%.1f", each / zombie) : "?");
            }
            log("done");
            // Stops tickStart() and tick() from doing anything further.
            ticks = -1;
            level.getServer().halt(false);
        }
    }
}
