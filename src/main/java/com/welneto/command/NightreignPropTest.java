/*
 * Runs a one-off self-test of three multi-cell prop blocks when the server starts, if a system
 * property asks for it. For each prop it places the prop in each horizontal facing through a fake
 * player. It then checks that blocked cells are refused, that every part is placed with the right
 * part index, facing and support, and that light, loot and drops come out as expected. It also
 * loads four saved templates under each mirror and rotation and checks that every prop part
 * survives and links back to its root. Every failed check throws, which aborts the rest of the
 * run; the server is halted afterwards whether the run passes or fails.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.decor.NightreignPropBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-start verification for the Nightreign props. It uses every
 * horizontal orientation, asserts obstruction rejection, complete placement and
 * footprint support, verifies torch light, loot and removal drops, and validates
 * the saved-template files under every mirror and rotation.
 * Run with {@code -Dbksinvaders.nightreignproptest=true}; the server is halted
 * afterwards and a failing step is logged as an error.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class NightreignPropTest {
    /**
     * Counts the checks run so far, so that the pass and fail log lines report how far the run
     * got.
     */
    private static int checks = 0;
    /**
     * Sequence number of the test site; it is raised once per placement so that no two placements
     * reuse the same ground.
     */
    private static int index = 0;

    /**
     * Counts the check before testing it, so a failing check is included in the "FAIL after"
     * count.
     */
    private static void check(boolean pass, String message) {
        checks++;
        if (!pass) throw new AssertionError(message);
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        // Boolean.getBoolean is false when the property is absent; the early return comes before
        // the try, so in that case the server is not halted.
        if (!Boolean.getBoolean("bksinvaders.nightreignproptest")) return;
        ServerLevel level = event.getServer().m_129783_();
        try {
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            // The first flag is the same one switched on only around the creative-break branch
            // below, so every other step runs with it off.
            player.m_150110_().f_35937_ = false; player.m_150110_().f_35938_ = true;
            for (String name : new String[]{"nightreign_barrel_cradle", "nightreign_bench", "nightreign_wall_torch"}) {
                ResourceLocation key = new ResourceLocation("bks_invaders", name);
                NightreignPropBlock block = (NightreignPropBlock) BuiltInRegistries.f_256975_.m_7745_(key);
                Item item = BuiltInRegistries.f_257033_.m_7745_(key);
                check(item instanceof BlockItem, "block item " + name);
                check(level.m_7465_().m_44043_(key).isPresent(), "recipe " + name);
                check(block.m_49966_().m_60811_() == PushReaction.BLOCK, "pistons cannot split furniture");
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    // Runs parts()+3 rounds per facing: each part broken in turn, then support
                    // removal at broken == parts(), creative break at parts()+1 and support
                    // removal again at parts()+2. With two parts that is 0 and 1 part breaks, 2
                    // support, 3 creative and 4 support.
                    for (int broken = 0; broken < block.parts() + 3; broken++) {
                        BlockPos spawn = level.m_220360_();
                        // Lays the sites on a ten-wide grid 12 blocks apart around spawn at height
                        // 180; for example, index 13 gives x = spawn + 3*12 - 60 = spawn - 24 and
                        // z = spawn + 1*12 - 60 = spawn - 48.
                        BlockPos root = new BlockPos(spawn.m_123341_() + (index % 10) * 12 - 60, 180, spawn.m_123343_() + (index / 10) * 12 - 60); index++;
                        // Wall-mounted props attach to the block behind them, opposite facing;
                        // floor props attach upward from the block below root.
                        Direction attachment = block.wallMounted() ? facing : Direction.UP;
                        BlockPos support = root.m_121945_(attachment.m_122424_());
                        if (block.wallMounted()) {
                            level.m_46597_(support, Blocks.f_50069_.m_49966_());
                        } else {
                            // Puts stone under each of the width*depth footprint cells so that a
                            // floor prop is supported over its whole footprint.
                            for (int i = 0; i < block.width * block.depth; i++) level.m_46597_(root.m_121955_(block.offset(i, facing)).m_7495_(), Blocks.f_50069_.m_49966_());
                        }
                        // Stands the player five blocks from root along facing, out of the
                        // footprint, so the player never counts as an obstruction.
                        player.m_20219_(Vec3.m_82512_(root).m_82520_(facing.m_122429_() * 5, 0, facing.m_122431_() * 5));
                        player.m_146922_(facing.m_122424_().m_122435_()); player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
                        // The hit point is half a block from the support's centre along
                        // attachment, which puts the click on the face that the prop attaches to.
                        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(support).m_82549_(Vec3.m_82528_(attachment.m_122436_()).m_82490_(.5)), attachment, support, false);
                        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
                        // Blocks one footprint cell at a time and removes it before the next, so
                        // each refusal is caused by exactly that cell.
                        for (int i = 0; i < block.parts(); i++) {
                            BlockPos obstruction = root.m_121955_(block.offset(i, facing));
                            level.m_46597_(obstruction, Blocks.f_50069_.m_49966_());
                            BlockPlaceContext pc = new BlockPlaceContext(context);
                            check(block.m_5573_(pc) == null, "reject obstructed footprint " + name + " part " + i);
                            level.m_7471_(obstruction, false);
                        }
                        // The context was built before the obstruction loop, so this placement
                        // uses the same player, hand and hit as the rejected attempts.
                        check(item.m_6225_(context).m_19077_(), "place " + name + " " + facing);
                        // The player held a stack of two, so exactly one remaining means the
                        // placement used one item no matter how many parts it has.
                        check(player.m_21205_().m_41613_() == 1, "one item consumed");
                        for (int i = 0; i < block.parts(); i++) {
                            BlockPos pos = root.m_121955_(block.offset(i, facing)); BlockState state = level.m_8055_(pos);
                            check(state.m_60713_(block), "whole prop present " + name + " part " + i);
                            check(state.m_61143_(NightreignPropBlock.PART) == i && state.m_61143_(NightreignPropBlock.FACING) == facing, "part orientation");
                            check(state.m_60710_(level, pos), "all supports valid");
                            AABB bounds = state.m_60808_(level, pos).m_83215_();
                            // The shape's bounds must stay inside the unit cell from 0 to 1 on
                            // every axis, so each part's collision is clipped to its own block.
                            check(bounds.f_82288_ >= 0 && bounds.f_82289_ >= 0 && bounds.f_82290_ >= 0 && bounds.f_82291_ <= 1 && bounds.f_82292_ <= 1 && bounds.f_82293_ <= 1, "clipped cell collision");
                        }
                        // Only wall-mounted props are checked for a light level of 14 at root.
                        if (block.wallMounted()) check(level.m_8055_(root).m_60791_() == 14, "torch light");
                        // The loot is taken at root before anything is broken, so it reflects the
                        // intact prop.
                        List<ItemStack> loot = Block.m_49869_(level.m_8055_(root), level, root, null);
                        check(loot.size() == 1 && loot.get(0).m_150930_(item) && loot.get(0).m_41613_() == 1, "anchor loot table");
                        boolean creative = broken == block.parts() + 1;
                        // Breaking any single part, with drops enabled, must take down the whole
                        // prop.
                        if (broken < block.parts()) level.m_46961_(root.m_121955_(block.offset(broken, facing)), true);
                        else if (creative) {
                            BlockPos pos = root.m_121955_(block.offset(block.parts() - 1, facing)); BlockState state = level.m_8055_(pos);
                            // The flag is on only around the break hook and the drop-free removal,
                            // so that the expected drop count of zero applies to this branch
                            // alone.
                            player.m_150110_().f_35937_ = true; block.m_5707_(level, pos, state, player); level.m_46961_(pos, false); player.m_150110_().f_35937_ = false;
                        } else {
                            // For floor props the last footprint cell's support is removed,
                            // testing that losing support under one cell removes every part.
                            BlockPos lastSupport = block.wallMounted() ? support : root.m_121955_(block.offset(block.width * block.depth - 1, facing)).m_7495_();
                            level.m_46961_(lastSupport, false);
                        }
                        // Every part's cell must be empty, whichever way the prop was removed.
                        for (int i = 0; i < block.parts(); i++) check(level.m_46859_(root.m_121955_(block.offset(i, facing))), "complete removal " + name);
                        // Gathers item entities within six blocks of root; the matching stacks are
                        // summed, and they must total exactly one (zero when creative), so a
                        // multi-part prop never drops one item per part.
                        List<ItemEntity> loose = level.m_45976_(ItemEntity.class, new AABB(root).m_82400_(6.0));
                        int dropped = loose.stream().filter(e -> e.m_32055_().m_150930_(item)).mapToInt(e -> e.m_32055_().m_41613_()).sum();
                        // Discards the counted entities so that they cannot be counted again at a
                        // later site.
                        check(dropped == (creative ? 0 : 1), "exact drops: " + name + " facing=" + facing + " broken=" + broken + " creative=" + creative + " root=" + root + " observed=" + dropped); loose.forEach(Entity::m_146870_);
                    }
                }
            }
            // Counts template placements; each one gets its own site 32 blocks apart along x.
            int n = 0;
            for (String suffix : new String[]{"nightreign_barrel_cradle", "nightreign_bench", "nightreign_wall_torch", "furnishing_set"}) {
                // orElseThrow fails the run if a template is missing, and the catch logs that as a
                // failure.
                StructureTemplate template = level.m_215082_().m_230407_(new ResourceLocation("bks_invaders", "review/fort_assets/decor_" + suffix)).orElseThrow();
                for (Mirror mirror : Mirror.values()) for (Rotation rotation : Rotation.values()) {
                    // Four templates times three mirrors times four rotations gives the 48
                    // placements in the pass message, reaching x = 47*32 = 1504.
                    BlockPos origin = new BlockPos(n++ * 32, 180, 80);
                    StructurePlaceSettings settings = new StructurePlaceSettings().m_74377_(mirror).m_74379_(rotation);
                    // Placement must succeed under every mirror and rotation pairing, or the run
                    // fails.
                    check(template.m_230328_(level, origin, origin, settings, level.f_46441_, 3), "saved template " + suffix);
                    for (String name : new String[]{"nightreign_barrel_cradle", "nightreign_bench", "nightreign_wall_torch"}) {
                        NightreignPropBlock block = (NightreignPropBlock) BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("bks_invaders", name));
                        // Lists only the blocks of this prop type in the template, at their
                        // positions after mirroring and rotation.
                        for (StructureTemplate.StructureBlockInfo info : template.m_74603_(origin, settings, block)) {
                            BlockState state = level.m_8055_(info.f_74675_()); check(state.m_60713_(block), "template part retained " + suffix + " " + mirror + " " + rotation);
                            // Runs the tick on a placed part and checks that a complete template
                            // copy is not removed by it.
                            block.m_213897_(state, level, info.f_74675_(), level.f_46441_); check(level.m_8055_(info.f_74675_()).m_60713_(block), "complete template retained after integrity tick");
                            check(state.m_60710_(level, info.f_74675_()), "template anchor/support " + suffix);
                            // Rebuilds the root from one part's state, then walks all parts from
                            // that root to prove that the pieces still join up after the
                            // transform.
                            BlockPos root = block.origin(state, info.f_74675_());
                            for (int i = 0; i < block.parts(); i++) {
                                BlockPos p = root.m_121955_(block.offset(i, state.m_61143_(NightreignPropBlock.FACING))); BlockState other = level.m_8055_(p);
                                check(other.m_60713_(block) && other.m_61143_(NightreignPropBlock.PART) == i, "template component connectivity");
                            }
                        }
                    }
                }
            }
            // Reached only when no check threw; the total covers every check in both phases.
            BksInvaders.LOGGER.info("[Nightreign prop test] PASS: {} checks; three props, four facings, obstruction, all-part removal, creative/support drops, 48 mirrored/rotated template placements", checks);
        } catch (Throwable e) { BksInvaders.LOGGER.error("[Nightreign prop test] FAIL after " + checks + " checks", e);
        } finally { event.getServer().m_7570_(false); }
    }
}
