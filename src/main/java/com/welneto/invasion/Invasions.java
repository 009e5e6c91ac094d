package com.welneto.invasion;

import com.welneto.BksInvaders;
import com.welneto.colours.Fights;
import com.welneto.config.InvaderConfig;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;
import com.welneto.invader.GearLoadouts;
import com.welneto.invader.InvaderIdentity;
import com.welneto.invader.MadeInvader;
import com.welneto.invader.MadeInvaders;
import com.welneto.registry.InvaderEntities;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** One invasion: find a safe spot near the player and let an invader walk out of it. */
public final class Invasions {
    /** How many candidate spots to try before giving up on this invasion. */
    private static final int PLACEMENT_ATTEMPTS = 24;

    private Invasions() {}

    @Nullable
    public static InvaderEntity invade(ServerLevel level, ServerPlayer player, boolean announce) {
        return invade(level, player, announce, null);
    }

    /**
     * Send one invader to {@code player}. {@code announce} decides whether the player is told
     * in chat.
     *
     * @return the invader, or {@code null} if no spot was found or the level refused it
     */
    @Nullable
    public static InvaderEntity invade(
            ServerLevel level, ServerPlayer player, boolean announce, @Nullable Themes.Theme theme) {
        var random = level.m_213780_();
        BlockPos pos = findPlacement(level, player, random);
        if (pos == null) {
            return null;
        }

        InvaderEntity invader = InvaderEntities.INVADER.get().m_20615_(level);
        if (invader == null) {
            return null;
        }
        // face the player
        invader.m_7678_(
                pos.m_123341_() + 0.5,
                pos.m_123342_(),
                pos.m_123343_() + 0.5,
                yawTowards(pos, player.m_20182_()),
                0.0F);
        invader.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
        // made invaders are only used for unthemed invasions
        var made = theme == null ? MadeInvaders.of(level.m_7654_()).all() : java.util.List.<MadeInvader>of();
        if (!made.isEmpty() && random.m_188500_() < InvaderConfig.MADE_SHARE.get()) {
            made.get(random.m_188503_(made.size())).dress(invader, random);
        } else if (theme == null) {
            // Reached when there is no theme and either no made invaders exist or the share roll
            // failed.
            InvaderIdentity.dress(invader, random);
        } else {
            var themed = theme.mind(random);
            var picked = theme.weapon(random);
            // The theme names no usable weapon, so any weapon may be rolled.
            var gear = picked == null ? Arms.rollWeapon(random) : InvaderEntity.weaponNamed(picked);
            // Gear is adjusted to the rolled tier, so a tier-10 theme yields stronger gear than a
            // tier-1 one.
            gear = GearLoadouts.forTier(gear, themed.tier.level(), random);
            var armour = theme.armour(random);
            var name = InvaderIdentity.rollName(random);
            invader.dressAs(
                    themed,
                    gear,
                    Arms.rollHold(random, themed),
                    armour == null ? Arms.armourFor(themed) : armour,
                    name.name(),
                    name.title(),
                    random);
        }
        // point the invader at the player before it enters the world
        invader.sendAfter(player);
        if (!level.m_7967_(invader)) {
            // the level refused the entity
            return null;
        }
        // The fight is recorded only after the level accepted the invader, so a refused entity
        // leaves no trace.
        Fights.invasion(player, invader);
        if (announce) {
            announce(level, player, invader);
        }
        return invader;
    }

    private static void announce(ServerLevel level, ServerPlayer player, InvaderEntity invader) {
        String name = invader.m_7770_() == null
                ? "An invader"
                : invader.m_7770_().getString();
        String title = invader.title();
        // With no title the headline is just the name, with no trailing space, for example "Name
        // Title has invaded." followed by the invader's who() text.
        var headline = Component.m_237113_(title.isEmpty() ? name : name + " " + title)
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(" has invaded.").m_130940_(ChatFormatting.GRAY));
        var line = headline.m_6881_()
                .m_7220_(Component.m_237113_(" " + invader.who()).m_130940_(ChatFormatting.GRAY));
        player.m_5661_(line, false);
        // A null source player means the invaded player hears the cue too.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 0.35F, 1.8F);
    }

    /** An open, solid-footed spot about {@code spawnDistance} away, or {@code null} if none was found. */
    @Nullable
    private static BlockPos findPlacement(ServerLevel level, ServerPlayer player, RandomSource random) {
        // a full 360-degree fan from one random start, each angle with a +-2 radial jitter
        final int attempts = PLACEMENT_ATTEMPTS;
        double distance = InvaderConfig.SPAWN_DISTANCE.get();
        Vec3 from = player.m_20182_();
        float start = random.m_188501_() * (float) (Math.PI * 2);
        for (int i = 0; i < attempts; i++) {
            // The angles step 360/24 = 15 degrees apart, so every direction gets tried once.
            float angle = start + (float) (Math.PI * 2) * i / attempts;
            // The jitter keeps the reach between distance - 2 and distance + 2; with a distance of
            // 16 that is 14 to 18 blocks.
            double reach = distance + random.m_188500_() * 4 - 2;
            int x = Mth.m_14107_(from.f_82479_ + Math.cos(angle) * reach);
            int z = Mth.m_14107_(from.f_82481_ + Math.sin(angle) * reach);
            // skip columns whose chunk is not loaded
            if (!level.m_46805_(new BlockPos(x, 0, z))) {
                continue;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - from.f_82480_) > 8) {
                // surface is far above or below the player: look for a standing spot near their height
                y = Integer.MIN_VALUE;
                // Heights are tried from 4 above to 4 below the player's height, nine in all, so
                // the highest standable spot wins.
                for (int dy = 4; dy >= -4; dy--) {
                    var candidate = new BlockPos(x, Mth.m_14107_(from.f_82480_) + dy, z);
                    if (standable(level, candidate)) {
                        y = candidate.m_123342_();
                        break;
                    }
                }
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
            }
            var pos = new BlockPos(x, y, z);
            double drop = Math.abs((double) y - from.f_82480_);
            if (drop > 8) {
                continue;
            }
            if (!standable(level, pos)) {
                continue;
            }
            // When the player is not under open sky, any standable spot is accepted.
            if (InvaderConfig.REQUIRE_SURFACE.get()
                    && level.m_45527_(player.m_20183_())
                    && !level.m_45527_(pos)) {
                continue; // the player is under open sky, so the invader must be too
            }
            return pos;
        }
        BksInvaders.LOGGER.debug("No room for an invasion near {}", player.m_7755_().getString());
        return null;
    }

    /** A solid block below, two blocks of open space and no fluid. */
    private static boolean standable(ServerLevel level, BlockPos pos) {
        var ground = level.m_8055_(pos.m_7495_());
        if (!ground.m_60804_(level, pos.m_7495_())) {
            return false;
        }
        if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
            return false;
        }
        if (!level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) {
            return false;
        }
        // no fluid at feet or head
        return level.m_6425_(pos).m_76178_() && level.m_6425_(pos.m_7494_()).m_76178_();
    }

    /** Minecraft yaw: 0 faces +Z (south), and it runs clockwise toward -X. */
    private static float yawTowards(BlockPos from, Vec3 target) {
        double dx = target.f_82479_ - (from.m_123341_() + 0.5);
        double dz = target.f_82481_ - (from.m_123343_() + 0.5);
        // A target due south gives atan2 = 90 degrees, so the yaw is 0; a target due east gives 0,
        // so the yaw is -90.
        return (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90;
    }
}
