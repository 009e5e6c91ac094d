/*
 * Creates deferred registers in the bks_invaders namespace for the control block, its block item
 * and the platform entity type. register attaches all three to the given event bus.
 */
package com.welneto.lift;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MineLifts {
  public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bks_invaders");
  public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bks_invaders");
  public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "bks_invaders");
  public static final RegistryObject<Block> CONTROL = BLOCKS.register("mine_lift",
      () -> new MineLiftBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_)));
  public static final RegistryObject<Item> ITEM = ITEMS.register("mine_lift",
      () -> new BlockItem(CONTROL.get(), new Item.Properties()));
  /**
   * The platform type is sized 3.0 by 0.5, matching the 3x3 space the spawn message asks players
   * to clear.
   */
  public static final RegistryObject<EntityType<MineLiftEntity>> PLATFORM = ENTITIES.register("mine_lift_platform",
      () -> EntityType.Builder.<MineLiftEntity>m_20704_(MineLiftEntity::new, MobCategory.MISC)
          .m_20699_(3.0F, 0.5F)
          .m_20702_(12)
          .m_20717_(1)
          .m_20719_()
          .m_20712_("bks_invaders:mine_lift_platform"));

  public static void register(IEventBus bus) {
    BLOCKS.register(bus);
    ITEMS.register(bus);
    ENTITIES.register(bus);
  }

  /**
   * No instances; only the static registers are used.
   */
  private MineLifts() {
  }
}
