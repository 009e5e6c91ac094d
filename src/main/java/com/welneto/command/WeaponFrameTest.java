/*
 * Runs a one-time self-check of the weapon frame entity when the server starts, but only if the
 * JVM system property bksinvaders.weaponframetest is set. For each horizontal facing it builds a
 * two-block wall, then walks one frame through a fixed sequence: a support probe, placement from
 * the item, weapon insertion, a save/load round trip, position updates, rotation, two hits and a
 * count of the drops. Each step depends on the state left by the step before it, and the first
 * failed check ends the run. The result is logged as PASS or FAIL, and the finally block calls the
 * server's m_7570_(false) in either case.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.display.WeaponFrameEntity;
import com.welneto.registry.InvaderEntities;
import com.welneto.registry.InvaderItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class WeaponFrameTest {
    /**
     * Throws an AssertionError carrying the message; the catch block in start logs it as FAIL.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, so ordinary server starts skip the whole test.
        if (!Boolean.getBoolean("bksinvaders.weaponframetest")) return;
        ServerLevel level = event.getServer().m_129783_();
        try {
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            player.m_150110_().f_35937_ = false;
            // n places each facing's site 8 blocks further along x, at y offset 180 and z offset 4
            // from the level's m_220360_() position; the fourth facing gets an x offset of 24.
            int n = 0;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockPos pos = level.m_220360_().m_7918_(n++ * 8, 180, 4);
                Direction side = facing.m_122428_();
                // The wall sits behind pos, opposite the facing, and a second block is placed
                // beside it along side; together they give the frame its two support cells.
                BlockPos wall = pos.m_121945_(facing.m_122424_());
                level.m_46597_(wall, Blocks.f_50069_.m_49966_());
                level.m_46597_(wall.m_121945_(side), Blocks.f_50069_.m_49966_());
                WeaponFrameEntity frame = new WeaponFrameEntity(level, pos, facing);
                require(frame.m_7088_(), "two supports");
                // Removing the second support must make the same probe fail; the block is then
                // restored so the item placement below has both supports again.
                level.m_7471_(wall.m_121945_(side), false);
                require(!frame.m_7088_(), "missing second support rejected");
                level.m_46597_(wall.m_121945_(side), Blocks.f_50069_.m_49966_());
                // A stack of 3 lets the consumption check expect exactly 2 afterwards.
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(InvaderItems.WEAPON_FRAME.get(), 3));
                // The hit point is the wall block's centre moved 0.5 along facing, which is the
                // middle of the face pointing at pos, with facing as the clicked side.
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(wall).m_231075_(facing, 0.5), facing, wall, false);
                require(InvaderItems.WEAPON_FRAME.get().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_(), "place item");
                require(player.m_21205_().m_41613_() == 2, "consume one frame");
                // The probe's bounds are inflated by 0.01 so that an entity with exactly the same
                // bounds is caught by the query; a count of one also rules out a duplicate spawn.
                List<WeaponFrameEntity> placed = level.m_45976_(WeaponFrameEntity.class, frame.m_20191_().m_82400_(.01));
                require(placed.size() == 1, "exactly one placed entity");
                frame = placed.get(0);
                // A fresh probe at the now-occupied spot has to be rejected.
                require(!new WeaponFrameEntity(level, pos, facing).m_7088_(), "overlap rejected");
                // The check fails if the er_animations:claymore lookup yields an empty stack,
                // which stops the run before insertion.
                ItemStack weapon = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("er_animations", "claymore")), 3);
                require(!weapon.m_41619_(), "custom weapon installed");
                // The stack gets the value 7 so that the exact ItemStack.m_41728_ comparisons
                // after save/load check more than the item type.
                weapon.m_41721_(7);
                player.m_21008_(InteractionHand.MAIN_HAND, weapon);
                frame.m_6096_(player, InteractionHand.MAIN_HAND);
                // Inserting takes one item: the frame holds 1 and the hand drops from 3 to 2.
                require(frame.m_31822_().m_41613_() == 1 && player.m_21205_().m_41613_() == 2, "insert exactly one weapon");
                CompoundTag saved = new CompoundTag();
                frame.m_20223_(saved);
                // The stack, facing and bounds are serialised and then read into a new entity
                // built from the registered type.
                WeaponFrameEntity loaded = new WeaponFrameEntity(InvaderEntities.WEAPON_FRAME.get(), level);
                loaded.m_20258_(saved);
                require(ItemStack.m_41728_(loaded.m_31822_(), frame.m_31822_()) && loaded.m_6350_() == facing && loaded.m_20191_().equals(frame.m_20191_()), "save/load item, facing, bounds");
                // Setting the position to the frame's current coordinates three times must leave
                // the anchor at pos and the bounds unchanged each time.
                for (int repeat = 0; repeat < 3; repeat++) {
                    loaded.m_6034_(frame.m_20185_(), frame.m_20186_(), frame.m_20189_());
                    require(loaded.m_31748_().equals(pos) && loaded.m_20191_().equals(frame.m_20191_()), "repeated centre updates preserve anchor");
                }
                // Moving by +12 x and -9 z must shift the anchor by exactly (12, 0, -9), so the
                // anchor follows the centre without rounding drift.
                loaded.m_7678_(frame.m_20185_() + 12.0, frame.m_20186_(), frame.m_20189_() - 9.0, frame.m_146908_(), 0.0F);
                require(loaded.m_31748_().equals(pos.m_7918_(12, 0, -9)), "centre translation preserves two-cell anchor");
                // With a weapon already mounted, the same interaction is expected to turn it
                // rather than insert another, so m_31823_ goes from 0 to 1.
                frame.m_6096_(player, InteractionHand.MAIN_HAND);
                require(frame.m_31823_() == 1, "rotate weapon");
                // The drop area is taken before the hits, while the frame still exists, and
                // widened by 2 so that nearby item entities fall inside it.
                AABB area = frame.m_20191_().m_82400_(2.0);
                frame.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                require(frame.m_31822_().m_41619_() && !frame.m_213877_(), "first hit removes only the weapon");
                frame.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                require(frame.m_213877_(), "second hit removes frame");
                List<ItemEntity> drops = level.m_45976_(ItemEntity.class, area);
                // The counts are summed over every matching item entity, so one frame split across
                // several entities would still total correctly.
                require(drops.stream().filter(e -> e.m_32055_().m_150930_(InvaderItems.WEAPON_FRAME.get())).mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1, "return one custom frame");
                require(drops.stream().filter(e -> e.m_32055_().m_150930_(weapon.m_41720_())).mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1, "return one weapon");
                // The drops are discarded so they do not stay in the world.
                drops.forEach(e -> e.m_146870_());
            }
            BksInvaders.LOGGER.info("[weapon frame test] PASS: 4 facings, two-cell support, overlap rejection, placement consumption, custom weapon insertion, save/load, repeated centre updates, translation, rotation and exact drops");
        } catch (Throwable error) {
            BksInvaders.LOGGER.error("[weapon frame test] FAIL", error);
        } finally {
            event.getServer().m_7570_(false);
        }
    }
}
