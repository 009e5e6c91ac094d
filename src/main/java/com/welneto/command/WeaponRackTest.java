/*
 * Runs a larger self-check of the weapon rack entity at server start, gated by the system property
 * bksinvaders.weaponracktest. For each horizontal facing it lays a 7x7 floor and uses an unplaced
 * probe rack to test support and obstruction. It then places a real rack from the item and
 * exercises its three height-selected slots, covering untagged items, tagged weapons, sneak
 * rotation, save/load, legacy saves, data sync, retrieval, an ability-restricted player and drops.
 * Next it inserts and saves every er_animations item plus five vanilla items in each slot. Finally
 * it places a saved structure template in all four rotations, and it counts every check for the
 * PASS or FAIL log.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.display.WeaponRackEntity;
import com.welneto.registry.InvaderEntities;
import com.welneto.registry.InvaderItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class WeaponRackTest {
    /**
     * Counts every require call, including the one that fails, so the FAIL log shows how far the
     * run got; it is static and is not reset between runs.
     */
    private static int checks;

    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new AssertionError(message);
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        // Only the exact value "true" (ignoring case) for this system property enables the run.
        if (!Boolean.getBoolean("bksinvaders.weaponracktest")) return;
        ServerLevel level = event.getServer().m_129783_();
        try {
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            // The second ability flag starts as true and is set to false only around the
            // adventure-permission check further down; the first flag is set true only for the
            // creative-break check.
            player.m_150110_().f_35937_ = false;
            player.m_150110_().f_35938_ = true;
            // Slot i is tested with ids[i], and the template check at the end expects the same
            // order of ids in slots 0 to 2.
            String[] ids = {"claymore", "long_sword", "greataxe"};
            int n = 0;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Sites are 16 blocks apart on x, so each 7x7 floor (offsets -3 to 3) and its
                // widened drop area stay apart from the next site's.
                BlockPos floor = new BlockPos(n++ * 16, 180, 0);
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                    level.m_46597_(floor.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_());
                }
                player.m_7678_(floor.m_123341_(), 184.0, 5.0, facing.m_122424_().m_122435_(), 0.0F);
                WeaponRackEntity target = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
                Direction side = facing.m_122428_();
                // The probe sits one block above the floor, shifted half a block toward side; if
                // side steps +1 on x, its x is floor.x + 1.0, the boundary between floor and the
                // next cell, so it straddles both.
                target.m_7678_(floor.m_123341_() + 0.5 + side.m_122429_() * 0.5, 181.0, 0.5 + side.m_122431_() * 0.5, facing.m_122435_(), 0.0F);
                require(target.canPlace(), "supported empty area");
                // The cell on the opposite side of floor is outside the two-cell footprint, so
                // removing it, or putting a block above it, must not affect the probe.
                BlockPos unused = floor.m_5484_(side, -1);
                level.m_7471_(unused, false);
                require(target.supported(), "only two footprint cells required");
                level.m_46597_(unused.m_7494_(), Blocks.f_50069_.m_49966_());
                require(target.canPlace(), "adjacent cell remains usable");
                level.m_7471_(unused.m_7494_(), false);
                // Removing either footprint cell must fail support; the foot is restored right
                // after.
                BlockPos foot = floor.m_121945_(side);
                level.m_7471_(foot, false);
                require(!target.supported(), "both feet required");
                level.m_46597_(foot, Blocks.f_50069_.m_49966_());
                // A block two above floor lies inside the rack's volume and must block placement;
                // it is removed again before the slab test.
                level.m_46597_(floor.m_6630_(2), Blocks.f_50069_.m_49966_());
                require(!target.canPlace(), "blocked space rejected");
                level.m_7471_(floor.m_6630_(2), false);
                // An upper-half slab three above floor must still allow placement, which pins down
                // how tall the rack's bounds are.
                level.m_46597_(floor.m_6630_(3), Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
                require(target.canPlace(), "full-size rack clears ceiling above its bounds");
                level.m_7471_(floor.m_6630_(3), false);

                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(InvaderItems.WEAPON_RACK.get(), 2));
                // The hit is the centre of the floor block's top face (centre + 0.5 y), clicked
                // from above.
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0.0, 0.5, 0.0), Direction.UP, floor, false);
                require(InvaderItems.WEAPON_RACK.get().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_(), "item placement");
                require(player.m_21205_().m_41613_() == 1, "one rack consumed");
                // The placed rack fills the same space as the probe, so querying with the probe's
                // bounds finds it.
                List<WeaponRackEntity> placed = level.m_45976_(WeaponRackEntity.class, target.m_20191_());
                require(placed.size() == 1, "one entity");
                WeaponRackEntity rack = placed.get(0);
                require(rack.m_6350_() == facing, "placement faces player");
                require(!target.canPlace(), "overlap rejected");
                // The size measured by m_82362_ must be 0.5 for X-axis facings and 1.5 otherwise,
                // with a 0.001 tolerance for floating-point error.
                require(Math.abs(rack.m_20191_().m_82362_() - (facing.m_122434_() == Direction.Axis.X ? 0.5 : 1.5)) < 0.001, "oriented hitbox");

                ItemStack[] weapons = new ItemStack[3];
                for (int i = 0; i < 3; i++) {
                    // Aim heights are relative to the rack: 0.40625, 1.03125 and 1.65625 for slots
                    // 0, 1 and 2, stepping by 0.625.
                    Vec3 aim = new Vec3(0.0, 0.40625 + i * 0.625, 0.0);
                    require(rack.slotAt(aim) == i, "aim selects correct slot");
                    // Offsets of 0.8 and 0.4 sideways must not change the slot, so only the height
                    // picks it.
                    require(rack.slotAt(aim.m_82520_(0.8, 0.0, 0.4)) == i && rack.slotAt(aim.m_82520_(-0.8, 0.0, -0.4)) == i, "same tier across full width");
                    // Items.f_42329_ is used as an item outside the weapon tag; it must go in and
                    // come back out with an empty hand, leaving the slot empty for the tagged
                    // weapon.
                    player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42329_));
                    rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(rack.getWeapon(i).m_150930_(Items.f_42329_), "untagged item accepted like an item frame");
                    player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(player.m_21205_().m_150930_(Items.f_42329_) && rack.getWeapon(i).m_41619_(), "untagged item returned");
                    weapons[i] = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("er_animations", ids[i])), 2);
                    require(!weapons[i].m_41619_() && weapons[i].m_204117_(WeaponRackEntity.WEAPONS), "installed BK weapon in tag");
                    // Each slot's weapon gets its own value and name so that the later exact
                    // comparisons can tell the three stacks apart.
                    weapons[i].m_41721_(7 + i);
                    weapons[i].m_41714_(Component.m_237113_("Rack check " + i));
                    // A copy is handed over so weapons[i] keeps its count of 2; weapons[0] is
                    // reused after the support-failure check.
                    player.m_21008_(InteractionHand.MAIN_HAND, weapons[i].m_41777_());
                    rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(rack.getWeapon(i).m_41613_() == 1 && player.m_21205_().m_41613_() == 1, "insert exactly one");
                    // Using the remaining weapon on the occupied slot must leave the hand at 1.
                    rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(player.m_21205_().m_41613_() == 1, "occupied slot no consumption");
                    player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    // Sneaking with an empty hand turns slot i by i + 1 steps; for example, slot 2
                    // is turned three times and must report rotation 3.
                    player.m_20260_(true);
                    for (int turn = 0; turn < i + 1; turn++) {
                        rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    }
                    require(rack.getWeaponRotation(i) == i + 1 && !rack.getWeapon(i).m_41619_(), "sneak rotates only the selected occupied tier");
                    // Eight further turns must land back on the same value, which holds if the
                    // rotation wraps with a period that divides 8.
                    for (int turn = 0; turn < 8; turn++) {
                        rack.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    }
                    require(rack.getWeaponRotation(i) == i + 1, "eight rotations wrap without losing the item");
                    player.m_20260_(false);
                }

                CompoundTag saved = new CompoundTag();
                rack.m_20223_(saved);
                WeaponRackEntity loaded = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
                loaded.m_20258_(saved);
                require(loaded.m_20191_().equals(rack.m_20191_()), "saved facing and bounds");
                for (int i = 0; i < 3; i++) {
                    require(ItemStack.m_41728_(loaded.getWeapon(i), rack.getWeapon(i)), "saved item and metadata");
                    require(loaded.getWeaponRotation(i) == rack.getWeaponRotation(i), "saved independent orientation");
                }
                // A copy of the save with "RackRotations" removed stands for an older save; slot 0
                // must keep its item and read rotation 0.
                CompoundTag legacy = saved.m_6426_();
                legacy.m_128473_("RackRotations");
                WeaponRackEntity legacyRack = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
                legacyRack.m_20258_(legacy);
                require(legacyRack.getWeaponRotation(0) == 0 && !legacyRack.getWeapon(0).m_41619_(), "old saves retain items with default orientation");
                WeaponRackEntity mirror = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
                // The rack's synced values are packed and applied to a fresh entity, as a client
                // would receive them, and each slot and rotation must match.
                List<SynchedEntityData.DataValue<?>> data = rack.m_20088_().m_252804_();
                require(data != null, "slot sync data present");
                mirror.m_20088_().m_135356_(data);
                for (int i = 0; i < 3; i++) {
                    require(ItemStack.m_41728_(mirror.getWeapon(i), rack.getWeapon(i)), "client slot synchronization");
                    require(mirror.getWeaponRotation(i) == rack.getWeaponRotation(i), "orientation synchronization");
                }

                player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                // Height 1.03125 is slot 1; with an empty hand and no sneaking, the weapon is
                // taken out.
                rack.m_7111_(player, new Vec3(0.0, 1.03125, 0.0), InteractionHand.MAIN_HAND);
                require(rack.getWeapon(1).m_41619_() && !rack.getWeapon(0).m_41619_() && !rack.getWeapon(2).m_41619_(), "remove only selected slot");
                // The result is compared with loaded's slot 1, because rack's own slot 1 is now
                // empty.
                require(ItemStack.m_41728_(player.m_21205_(), loaded.getWeapon(1)), "return exact named damaged weapon");
                rack.m_7111_(player, new Vec3(0.0, 1.03125, 0.0), InteractionHand.MAIN_HAND);
                require(player.m_21205_().m_41619_(), "reinsert recovered weapon");
                player.m_150110_().f_35938_ = false;
                // With the second ability flag false, the interaction must leave slot 1 filled and
                // the hit must return false.
                rack.m_7111_(player, new Vec3(0.0, 1.03125, 0.0), InteractionHand.MAIN_HAND);
                require(!rack.getWeapon(1).m_41619_() && !rack.m_6469_(level.m_269111_().m_269075_(player), 1.0F), "adventure cannot remove rack or weapons");
                player.m_150110_().f_35938_ = true;

                // Two hits must give exactly four item entities, one rack and three weapons, so
                // the second hit produces no extra drops.
                AABB area = rack.m_20191_().m_82400_(2.0);
                rack.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                rack.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                List<ItemEntity> drops = level.m_45976_(ItemEntity.class, area);
                require(rack.m_213877_() && drops.size() == 4, "one rack and three weapons, no duplicate break");
                require(drops.stream().filter(e -> e.m_32055_().m_150930_(InvaderItems.WEAPON_RACK.get())).mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1, "one rack drop");
                for (int i = 0; i < 3; i++) {
                    // j is an effectively final copy of i so the lambda can use it.
                    int j = i;
                    require(drops.stream().filter(e -> ItemStack.m_41728_(e.m_32055_(), loaded.getWeapon(j))).count() == 1, "exact weapon drop");
                }
                drops.forEach(Entity::m_146870_);

                // loaded, which has not been added until now, holds the same three weapons; with
                // the first ability flag true, one hit must drop only those three.
                level.m_7967_(loaded);
                player.m_150110_().f_35937_ = true;
                loaded.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                drops = level.m_45976_(ItemEntity.class, area);
                require(drops.size() == 3, "creative preserves only stored weapons");
                drops.forEach(Entity::m_146870_); player.m_150110_().f_35937_ = false;

                // The probe is given weapons[0] and added to the world; after its foot is removed,
                // 20 ticks must dismantle it and leave two drops.
                target.setWeapon(0, weapons[0]);
                level.m_7967_(target);
                level.m_7471_(foot, false);
                for (int t = 0; t < 20; t++) target.m_8119_();
                require(target.m_213877_(), "unsupported rack dismantles");
                drops = level.m_45976_(ItemEntity.class, area);
                require(drops.size() == 2, "support failure returns rack and stored weapon");
                drops.forEach(Entity::m_146870_);
            }
            // One unplaced rack is reused for every item; each slot is emptied again before the
            // next insertion.
            WeaponRackEntity universal = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
            int catalogue = 0;
            for (Item candidate : BuiltInRegistries.f_257033_) {
                ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(candidate);
                boolean bk = key.m_135827_().equals("er_animations");
                boolean vanilla = candidate == Items.f_42411_ || candidate == Items.f_42717_
                        || candidate == Items.f_42713_ || candidate == Items.f_42388_
                        || candidate == Items.f_42391_;
                if (!bk && !vanilla) continue;
                catalogue++;
                for (int i = 0; i < 3; i++) {
                    ItemStack original = new ItemStack(candidate, 2);
                    // The value 3 is set only when m_41763_ is true, so the exact comparison
                    // covers it for those items.
                    if (original.m_41763_()) original.m_41721_(3);
                    player.m_21008_(InteractionHand.MAIN_HAND, original.m_41777_());
                    Vec3 aim = new Vec3(0.0, 0.40625 + i * 0.625, 0.0);
                    universal.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(universal.getWeapon(i).m_41613_() == 1 && player.m_21205_().m_41613_() == 1,
                            "catalogue insertion: " + key);
                    // expected is the original with its count set to 1, which is what the slot,
                    // the save and the returned stack must all match.
                    ItemStack expected = original.m_41777_(); expected.m_41764_(1);
                    CompoundTag state = new CompoundTag();
                    universal.m_20223_(state);
                    WeaponRackEntity restored = new WeaponRackEntity(InvaderEntities.WEAPON_RACK.get(), level);
                    restored.m_20258_(state);
                    require(ItemStack.m_41728_(restored.getWeapon(i), expected), "catalogue persistence: " + key);
                    player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    universal.m_7111_(player, aim, InteractionHand.MAIN_HAND);
                    require(ItemStack.m_41728_(player.m_21205_(), expected) && universal.getWeapon(i).m_41619_(),
                            "catalogue exact return: " + key);
                }
            }
            // More than 300 matching items are required, so a run without the weapon catalogue
            // fails here.
            require(catalogue > 300, "BK catalogue present for the universal compatibility test");
            BksInvaders.LOGGER.info("[weapon rack test] Catalogue: {} installed items tested in all three slots", catalogue);

            // orElseThrow ends the run through the FAIL handler if the template cannot be loaded.
            StructureTemplate template = level.m_215082_().m_230407_(new ResourceLocation("bks_invaders", "review/fort_assets/keep_weapon_rack")).orElseThrow();
            n = 0;
            for (Rotation rotation : Rotation.values()) {
                // Each rotation gets an origin 24 blocks further along x, so the 10-block search
                // boxes do not overlap.
                BlockPos origin = new BlockPos(100 + (n++) * 24, 180, 100);
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .m_74379_(rotation).m_74392_(false);
                require(template.m_230328_(level, origin, origin, settings, level.f_46441_, 3), "saved template places");
                List<WeaponRackEntity> racks = level.m_45976_(WeaponRackEntity.class, new AABB(origin).m_82400_(10.0));
                require(racks.size() == 1, "template creates one rack");
                WeaponRackEntity rack = racks.get(0);
                // Rotation.NONE leaves SOUTH unchanged, so the rack in the unrotated template is
                // expected to face SOUTH.
                require(rack.m_6350_() == rotation.m_55954_(Direction.SOUTH), "template rotation matches rack facing");
                require(rack.supported(), "rotated template feet supported");
                // Forty ticks give any support check time to run; the rack must still be present
                // afterwards.
                for (int t = 0; t < 40; t++) rack.m_8119_();
                require(!rack.m_213877_(), "placed rack survives support checks");
                for (int i = 0; i < 3; i++) {
                    require(BuiltInRegistries.f_257033_.m_7981_(rack.getWeapon(i).m_41720_()).m_135815_().equals(ids[i]), "template retains slot contents");
                }
                // The rack is discarded so it does not stay in the world.
                rack.m_146870_();
            }
            BksInvaders.LOGGER.info("[weapon rack test] PASS: {} checks across four facings and four saved-template rotations; placement, support, obstruction, slots, metadata, save/load, sync, retrieval, permissions and exact drops", checks);
        } catch (Throwable error) {
            BksInvaders.LOGGER.error("[weapon rack test] FAIL after " + checks + " checks", error);
        } finally {
            event.getServer().m_7570_(false);
        }
    }
}
