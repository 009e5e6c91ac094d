/*
 * Runs once when the server has started and the decorationtest property is true. A fake player
 * places each of five decoration blocks in each horizontal direction on its own patch. Each
 * placement is checked for item, recipe, facing, consumption, support, a one-cell collision box,
 * rotation, mirroring, light, storage behaviour and drops. Saved templates are then pasted in
 * every rotation and the furniture in them is checked. check counts each assertion and throws on
 * the first failure; the outer catch logs the count so far, and finally stops the server whether
 * the run passed or failed.
 */
package com.welneto.command;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the decorative blocks: five pieces that stay within one block, placed
 * in four directions, storage that keeps a claymore through save/load, rotation
 * and breaking, and furniture pasted from saved templates. Gated like the rest;
 * logs PASS or FAIL once at the end and stops the server.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class DecorationTest {

    /**
     * The counter goes up before the throw, so a failure at the 40th assertion logs "FAIL after 40
     * checks".
     */
    private static void check(boolean ok, String what) {
        ++checks;
        if (!ok) throw new AssertionError(what);
    }

    private static int checks;

    @SubscribeEvent
    public static void start(net.minecraftforge.event.server.ServerStartedEvent event) {
        if (!Boolean.getBoolean("bksinvaders.decorationtest")) return;
        var level = event.getServer().m_129783_();
        try {
            var player = net.minecraftforge.common.util.FakePlayerFactory.getMinecraft(level);
            player.m_150110_().f_35937_ = false;
            player.m_150110_().f_35938_ = true;
            // Each placement gets its own spot 8 blocks apart along x: 5 pieces times 4 facings
            // give x = 0 to 152.
            int zone = 0;
            String[] pieces = {"spruce_cupboard","supply_crate","spruce_wall_shelf",
                "lantern_bracket","candle_stand"};
            for (String path : pieces) {
                var id = new ResourceLocation("bks_invaders", path);
                var block = (com.welneto.decor.DecorationBlock)
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id);
                var item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(id);
                check(item instanceof net.minecraft.world.item.BlockItem, "placeable item " + path);
                check(level.m_7465_().m_44043_(id).isPresent(), "crafting recipe " + path);
                for (var facing : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    var pos = new net.minecraft.core.BlockPos(zone++ * 8, 180, 0);
                    // Wall pieces attach on the facing side; the others attach upward, so their
                    // stone support goes on the opposite side, below the spot.
                    var attachment = block.isWallMounted() ? facing : net.minecraft.core.Direction.UP;
                    var support = pos.m_121945_(attachment.m_122424_());
                    level.m_46597_(support, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
                    // The placer stands two blocks out on the facing side, turned back toward the spot.
                    player.m_20219_(net.minecraft.world.phys.Vec3.m_82512_(pos)
                        .m_82520_(facing.m_122429_() * 2.0, 0.0, facing.m_122431_() * 2.0));
                    player.m_146922_(facing.m_122424_().m_122435_());
                    // Two items are given so that the consume check can see exactly one left after
                    // placing.
                    player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.item.ItemStack(item, 2));
                    // The click lands on the support's face toward the spot: the support's centre
                    // moved half a block along the attachment direction.
                    var hit = new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.m_82512_(support).m_82549_(
                            net.minecraft.world.phys.Vec3.m_82528_(attachment.m_122436_()).m_82490_(0.5)),
                        attachment, support, false);
                    check(item.m_6225_(new net.minecraft.world.item.context.UseOnContext(
                        player, net.minecraft.world.InteractionHand.MAIN_HAND, hit)).m_19077_(),
                        "placement " + path);
                    var state = level.m_8055_(pos);
                    check(state.m_60713_(block), "placed block " + path);
                    check(state.m_61143_(com.welneto.decor.DecorationBlock.FACING) == facing, "placement facing " + path);
                    check(player.m_21205_().m_41613_() == 1, "consume one " + path);
                    check(state.m_60710_(level, pos), "supported " + path);
                    var box = state.m_60808_(level, pos).m_83215_();
                    // Every bound of the shape's box must lie between 0 and 1, so the piece fills
                    // no neighbouring cell.
                    check(box.f_82288_ >= 0 && box.f_82289_ >= 0 && box.f_82290_ >= 0
                        && box.f_82291_ <= 1 && box.f_82292_ <= 1 && box.f_82293_ <= 1,
                        "one-cell collision " + path);
                    // For each rotation, the rotated state's facing must equal that rotation
                    // applied to the placed facing.
                    for (var rotation : net.minecraft.world.level.block.Rotation.values())
                        check(state.m_60717_(rotation).m_61143_(
                                com.welneto.decor.DecorationBlock.FACING) == rotation.m_55954_(facing),
                            "rotate " + path);
                    check(state.m_60715_(net.minecraft.world.level.block.Mirror.LEFT_RIGHT)
                        .m_61143_(com.welneto.decor.DecorationBlock.FACING)
                        == net.minecraft.world.level.block.Mirror.LEFT_RIGHT.m_54848_(facing),
                        "mirror " + path);
                    if (path.equals("lantern_bracket"))
                        check(state.m_60791_() == 15, "lantern light");
                    if (path.equals("candle_stand"))
                        check(state.m_60791_() == 9, "candle light");
                    if (block instanceof com.welneto.decor.FurnitureStorageBlock) {
                        var storage = (com.welneto.decor.FurnitureStorageEntity)
                            level.m_7702_(pos);
                        check(storage != null && storage.m_6643_() == 27, "storage size");
                        var weapon = new net.minecraft.world.item.ItemStack(
                            net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(
                                new ResourceLocation("er_animations", "claymore")));
                        check(!weapon.m_41619_(), "BK weapon present");
                        // A value of 12 and a custom name are added, so the save/load check
                        // compares more than the bare item.
                        weapon.m_41721_(12);
                        weapon.m_41714_(net.minecraft.network.chat.Component.m_237113_("Stored heirloom"));
                        storage.m_6836_(0, weapon.m_41777_());
                        storage.m_6836_(26, new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.f_42616_, 17));
                        // Saves the storage and loads the result into a fresh entity at the same
                        // spot; slot 0 must match the weapon and slot 26 must still hold 17.
                        var saved = storage.m_187480_();
                        var restored = new com.welneto.decor.FurnitureStorageEntity(pos, state);
                        restored.m_142466_(saved);
                        check(net.minecraft.world.item.ItemStack.m_41728_(restored.m_8020_(0), weapon)
                            && restored.m_8020_(26).m_41613_() == 17, "inventory and metadata save/load");
                        check(storage.m_7208_(1, player.m_150109_(), player) != null,
                            "native storage menu");
                        check(block.m_7246_(state, level, pos) != null, "accessible storage");
                        // The lid side is above for supply_crate and the front for the others;
                        // stone there must make the menu null, and it is removed again before the
                        // next checks.
                        var access = pos.m_121945_("supply_crate".equals(path)
                            ? net.minecraft.core.Direction.UP : facing);
                        level.m_46597_(access, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
                        check(block.m_7246_(state, level, pos) == null, "blocked lid/doors");
                        level.m_7471_(access, false);
                        // With items inside, the comparator signal must be above zero.
                        check(block.m_6782_(state, level, pos) > 0, "comparator inventory signal");
                        check(net.minecraft.world.level.block.Block.m_49863_(level, pos,
                            net.minecraft.core.Direction.UP), "supports candle/crate above");
                        // Replacing the state with a 180-degree turn must keep the same block
                        // entity and its contents; the original state is then put back so the drop
                        // checks below use the placed state.
                        level.m_46597_(pos, state.m_60717_(net.minecraft.world.level.block.Rotation.CLOCKWISE_180));
                        check(level.m_7702_(pos) == storage && net.minecraft.world.item.ItemStack.m_41728_(
                            storage.m_8020_(0), weapon), "rotation preserves inventory");
                        level.m_46597_(pos, state);
                    }
                    // Drops are computed with the block entity; the list must hold only the piece
                    // itself, since the contents drop separately when it breaks.
                    var drops = net.minecraft.world.level.block.Block.m_49869_(
                        state, level, pos, level.m_7702_(pos));
                    check(drops.size() == 1 && drops.get(0).m_150930_(item)
                        && drops.get(0).m_41613_() == 1, "self loot table " + path);
                    // Breaking the support must turn the spot to air; item entities within 2
                    // blocks must then hold one piece, all 17 of the slot-26 item and one
                    // claymore.
                    level.m_46961_(support, false);
                    check(level.m_46859_(pos), "support loss removes furniture " + path);
                    var drop = level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(pos).m_82400_(2.0));
                    check(drop.stream().filter(e -> e.m_32055_().m_150930_(item))
                        .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1, "one furniture drop " + path);
                    if (block instanceof com.welneto.decor.FurnitureStorageBlock) {
                        check(drop.stream().filter(e -> e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42616_))
                            .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 17,
                            "contents dropped exactly once");
                        check(drop.stream().filter(e -> net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(
                            e.m_32055_().m_41720_()).m_135815_().equals("claymore")).count() == 1,
                            "weapon retained on break");
                    }
                    // Dropped items are removed so they cannot add to the counts of a later
                    // placement.
                    drop.forEach(net.minecraft.world.entity.Entity::m_146870_);
                }
            }
            // Templates are pasted 24 blocks apart at z = 80: 6 templates times 4 rotations give
            // the 24 placements named in the PASS line.
            int origin = 0;
            for (String id : new String[]{"spruce_cupboard","supply_crate","spruce_wall_shelf","lantern_bracket","candle_stand","furnishing_set"}) {
                // A template that cannot be found throws here and ends the run as a FAIL.
                var template = level.m_215082_().m_230407_(new ResourceLocation(
                    "bks_invaders", "review/fort_assets/decor_" + id))
                    .orElseThrow();
                for (var rotation : net.minecraft.world.level.block.Rotation.values()) {
                    var pos = new net.minecraft.core.BlockPos((origin++) * 24, 180, 80);
                    var settings = new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                        .m_74379_(rotation);
                    check(template.m_230328_(level, pos, pos, settings, level.f_46441_, 3),
                        "template placement " + id);
                    for (String path : pieces) {
                        var block = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(
                            new ResourceLocation("bks_invaders", path));
                        // For every position of that piece in the template, moved by the same
                        // settings, the block must be present and supported, and must face NORTH
                        // turned by the rotation used.
                        for (var component : template.m_74603_(pos, settings, block)) {
                            var state = level.m_8055_(component.f_74675_());
                            check(state.m_60713_(block), "template furniture retained " + id);
                            check(state.m_60710_(level, component.f_74675_()), "template support " + id);
                            check(state.m_61143_(com.welneto.decor.DecorationBlock.FACING)
                                == rotation.m_55954_(net.minecraft.core.Direction.NORTH),
                                "template orientation " + id);
                            if (block instanceof com.welneto.decor.FurnitureStorageBlock)
                                check(level.m_7702_(component.f_74675_())
                                    instanceof com.welneto.decor.FurnitureStorageEntity,
                                    "template storage entity");
                        }
                    }
                }
            }
            // Reached only if no check failed; checks holds the number of assertions that passed.
            com.welneto.BksInvaders.LOGGER.info("[decoration test] PASS: {} checks; five blocks, four facings, storage metadata/menus/drops, recipes, supports and 24 saved-template placements", checks);
        } catch (Throwable failure) {
            com.welneto.BksInvaders.LOGGER.error("[decoration test] FAIL after " + checks + " checks", failure);
        } finally {
            event.getServer().m_7570_(false);
        }
    }
}
