package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.pvp.DuelGoal;
import com.welneto.pvp.WeaponFamily;
import com.welneto.registry.InvaderEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Plays every attack animation of {@code bks_weapon_arts} on a caster and watches how a Reader
 * answers. Dev-only: runs with {@code -Dbksinvaders.arttest=true}.
 *
 * <p>The caster stands still on a stone floor and faces the Reader before each clip. The arts are
 * played in turn (sorted by id, one every four seconds) and the Reader is healed back to full every
 * tick; the ticks it was hurt on, the damage and its answer are logged per clip.
 * {@code -Dbksinvaders.arttest.still=true} holds the Reader motionless and closer. The server halts
 * when the run ends.
 */
public final class ArtTest {

    private ArtTest() {
    }

    /**
     * Null until start() has created both fighters; tick() does nothing while either is null.
     */
    @Nullable
    private static InvaderEntity caster;
    @Nullable
    private static InvaderEntity reader;
    private static final List<AnimationManager.AnimationAccessor<? extends StaticAnimation>> ARTS
            = new ArrayList<>();

    /** Ticks since the run started; -1 while no run is going. */
    private static int ticks = -1;
    /**
     * Index of the next art to play. After the increment it is also the 1-based number of the clip
     * now playing, which is the number the logs print.
     */
    private static int index;
    /**
     * Health at the end of the previous tick. Once the run is going this is always the maximum, so
     * any drop is damage taken since then.
     */
    private static float healthBefore;
    /** How many ticks the Reader lost health on in total. */
    private static int hits;
    /** Per-clip tallies, printed when the clip hands over. */
    private static int clipHits;
    private static float clipDamage;
    /**
     * The caster's mark; the Reader's mark is standoff blocks further along +z.
     */
    private static Vec3 centre;
    /** How far from the caster the Reader is put back before each clip. */
    private static double standoff = 4.0;
    /**
     * "-" means no answer came during the clip.
     */
    private static String lastAnswer = "-";

    public static void start(ServerLevel lv) {
        if (!Boolean.getBoolean("bksinvaders.arttest")) return;
        BlockPos floor = new BlockPos(500, 150, 500);
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
            lv.setBlock(floor.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Forces the 3x3 chunks around the floor so the arena keeps ticking with no player
            // near. The floor spans x 488..512, which is chunks 30..32, inside that square.
            lv.setChunkForced((floor.getX() >> 4) + dx, (floor.getZ() >> 4) + dz, true);
        }
        // Every attack animation in bks_weapon_arts — TreeMap for a stable order across runs.
        var arts = AnimationManager.getInstance().getAnimations(accessor -> {
            // An accessor that throws while resolving is left out, and the scan goes on.
            try {
                return accessor.registryName().getNamespace().equals("bks_weapon_arts")
                        && accessor.get() instanceof AttackAnimation;
            } catch (RuntimeException e) {
                return false;
            }
        });
        new TreeMap<>(arts).values().forEach(ARTS::add);
        InvaderEntity c = InvaderEntities.INVADER.get().create(lv);
        reader = InvaderEntities.INVADER.get().create(lv);
        // If either create fails, ticks stays -1 and tick() never runs.
        if (c == null || reader == null) return;
        c.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, 0, 0);
        c.dressAs(Personality.of(Archetype.DUELIST, 5), InvaderEntity.weaponNamed(WeaponFamily.GREATSWORD.eggWeapon),
                "Caster", "", lv.getRandom());
        c.setNoAi(true);
        // The caster takes no damage from the Reader's answers.
        c.setInvulnerable(true);
        c.finishSpawn(lv);
        lv.addFreshEntity(c);
        // Four blocks along +z. Yaw 180 faces back toward the caster, who faces +z at yaw 0.
        reader.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 4.5, 180, 0);
        reader.dressAs(Personality.of(Archetype.DUELIST, 8), InvaderEntity.weaponNamed(WeaponFamily.GREATSWORD.eggWeapon),
                "Reader", "", lv.getRandom());
        reader.finishSpawn(lv);
        // With the still flag the Reader is frozen and stands closer to the caster.
        boolean still = Boolean.getBoolean("bksinvaders.arttest.still");
        if (still) {
            reader.setNoAi(true);
            // standoff is used only by the reset before each clip. The first reset, five ticks
            // before the first clip, moves the Reader in from 4 to 2.5 blocks.
            standoff = 2.5;
        }
        lv.addFreshEntity(reader);
        reader.setTarget(c);
        caster = c;
        centre = new Vec3(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5);
        ticks = 0;
        DuelGoal.threatWatch = line -> {
            lastAnswer = line;
            BksInvaders.LOGGER.info("[invaders arttest] t={} reader: {}", ticks, line);
        };
        BksInvaders.LOGGER.info("[invaders arttest] started: {} art clips", ARTS.size());
    }

    public static void tick() {
        if (ticks < 0 || caster == null || reader == null) return;
        ticks++;
        InvaderEntity c = caster;
        InvaderEntity r = reader;
        if (!r.isAlive()) {
            BksInvaders.LOGGER.info("[invaders arttest] the reader died at clip {}", index);
            end(c);
            return;
        }
        // This counts ticks, not blows: two hits landing in one tick are tallied once, with their
        // summed damage.
        if (r.getHealth() < healthBefore - 0.01f) { hits++; clipHits++; clipDamage += healthBefore - r.getHealth(); }
        // Healing every tick keeps the Reader alive through the clips. Only more than its maximum
        // health in one tick can kill it, which ends the run above.
        r.setHealth(r.getMaxHealth());
        healthBefore = r.getHealth();
        r.setTarget(c);
        c.setTarget(r);
        // A window is 80 ticks, four seconds at 20 a second. Resets fall on ticks 15, 95 and 175,
        // and clips start on 20, 100 and 180. Any damage after a reset still counts toward the
        // clip before.
        if (ticks % 80 == 15) {
            // Both fighters return to their marks before each clip, so every clip starts at the
            // same range.
            c.teleportTo(centre.x, centre.y, centre.z);
            c.setDeltaMovement(Vec3.ZERO);
            r.teleportTo(centre.x, centre.y, centre.z + standoff);
            r.setDeltaMovement(Vec3.ZERO);
        }
        if (ticks % 80 == 20) {
            // The tally of clip index-1 is printed when the next clip is due. One more window runs
            // after the last clip, so N arts take about 20 + 80·N ticks.
            if (index > 0) BksInvaders.LOGGER.info(
                    "[invaders arttest] result clip {} {}: reader hurt on {} ticks, {} damage; answered: {}",
                    index, ARTS.get(index - 1).registryName().getPath(), clipHits,
                    String.format(Locale.ROOT, "%.1f", clipDamage), lastAnswer);
            clipHits = 0;
            clipDamage = 0;
            lastAnswer = "-";
            if (index >= ARTS.size()) {
                BksInvaders.LOGGER.info("[invaders arttest] done: {} clips played, the reader was hurt on {} ticks",
                        ARTS.size(), hits);
                end(c);
                return;
            }
            var anim = ARTS.get(index++);
            var patch = EpicFightCapabilities.getEntityPatch(c, LivingEntityPatch.class);
            // Face the Reader before the clip plays.
            double dx = r.getX() - c.getX(), dz = r.getZ() - c.getZ();
            // Minecraft yaw 0 faces +z, hence the -90. Example: with the Reader 4 blocks along +z,
            // dx is 0 and dz is 4, atan2 gives 90°, and the yaw is 0.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90;
            c.setYRot(yaw);
            c.setYHeadRot(yaw);
            // Body rotation is its own field, so it is set along with the view and the head.
            c.yBodyRot = yaw;
            ResourceLocation id = anim.registryName();
            try {
                if (patch != null) patch.playAnimationSynchronized(anim, 0.0f);
                BksInvaders.LOGGER.info("[invaders arttest] clip {} {} played (reader at {} blocks)", index, id,
                        String.format(Locale.ROOT, "%.1f", c.distanceTo(r)));
            } catch (RuntimeException e) {
                // index has already advanced, so a clip that throws is passed over and the next
                // plays on schedule.
                BksInvaders.LOGGER.error("[invaders arttest] clip {} {} threw", index, id, e);
            }
        }
    }

    private static void end(InvaderEntity c) {
        DuelGoal.threatWatch = null;
        ticks = -1;
        // One pass is the whole job: stop the server once it is over.
        if (c.level() instanceof ServerLevel lv) lv.getServer().halt(false);
    }
}
