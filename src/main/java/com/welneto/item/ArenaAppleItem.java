package com.welneto.item;

import com.welneto.colosseum.Arena;
import com.welneto.colosseum.ColosseumStoneBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * An apple that carries the eater to the nearest colosseum of its kind: eaten on the server, it
 * finds the nearest structure in its tag and sets the eater down inside the ring of the stone
 * there. With none in reach the eater is told so and the apple is kept.
 */
public class ArenaAppleItem extends Item {
    /** Structures the Apple of the Arena looks for. */
    public static final TagKey<Structure> COLOSSEUMS =
            TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("bks_invaders", "colosseums"));
    /** Tourney grounds, for the Apple of the Seven. */
    public static final TagKey<Structure> GRAND_COLOSSEUMS =
            TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("bks_invaders", "grand_colosseums"));

    /** Blocks around the structure's position searched for its stone by default. */
    private static final int RADIUS = 48;
    /** Structure search range, in chunks. */
    private static final int SEARCH_CHUNKS = 100;

    private final TagKey<Structure> target;
    private final int radius;
    private final String label;
    @Nullable
    private final String tipKey;

    /** The Apple of the Arena: any colosseum, no tooltip line. */
    public ArenaAppleItem(Properties props) {
        this(props, COLOSSEUMS, RADIUS, "colosseum", null);
    }

    public ArenaAppleItem(Properties props, TagKey<Structure> target, int radius, String label,
                          @Nullable String tipKey) {
        super(props);
        this.target = target;
        this.radius = radius;
        this.label = label;
        this.tipKey = tipKey;
    }

    /** Where the apple sets the eater down for a structure found at {@code found}. */
    public static Vec3 arrival(ServerLevel level, BlockPos found) {
        return arrival(level, found, RADIUS);
    }

    /**
     * A spot inside the ring of the colosseum stone nearest {@code found}, searched within
     * {@code radius} blocks across and a few blocks under the ground's top. Without a stone, or
     * without a ring, the ground's top at {@code found}.
     */
    public static Vec3 arrival(ServerLevel level, BlockPos found, int radius) {
        BlockPos stone = null;
        long best = Long.MAX_VALUE;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long d = (long) dx * dx + (long) dz * dz;
                // Only columns closer than the best stone so far are read.
                if (d >= best) continue;
                int x = found.m_123341_() + dx, z = found.m_123343_() + dz;
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The stone sits in the floor or just above it, so 16 blocks under the top cover a
                // walled ring whose rim stands higher than the stone.
                for (int y = top; y >= top - 16; y--) {
                    at.m_122178_(x, y, z);
                    if (level.m_8055_(at).m_60734_() instanceof ColosseumStoneBlock) {
                        stone = at.m_7949_();
                        best = d;
                        break;
                    }
                }
            }
        }
        Arena ring = stone == null ? null : Arena.find(level, stone);
        if (ring != null) return ring.middle(level);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, found.m_123341_(), found.m_123343_());
        return new Vec3(found.m_123341_() + 0.5, y, found.m_123343_() + 0.5);
    }

    @Override // invoked when the bite finishes
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return super.m_5922_(stack, level, entity);
        }
        ServerLevel here = player.m_284548_();
        BlockPos found = here.m_215011_(target, player.m_20183_(), SEARCH_CHUNKS, false);
        if (found == null) {
            // Nothing to go to: the apple is kept.
            player.m_213846_(Component.m_237113_("No " + label + " within reach.").m_130940_(ChatFormatting.GRAY));
            return stack;
        }
        Vec3 to = arrival(here, found, radius);
        player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        player.f_19789_ = 0;
        player.m_213846_(Component.m_237113_("The apple carries you to the " + label + ".").m_130940_(ChatFormatting.GOLD));
        return super.m_5922_(stack, level, entity);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (tipKey != null) tooltip.add(Component.m_237115_(tipKey).m_130940_(ChatFormatting.GRAY));
    }
}
