// Stand-in for Minecraft's net.minecraft.world.level.block.Block (host class; not the real source).
package net.minecraft.world.level.block;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block: its states, placement, and the world callbacks a level makes. */
public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { this.defaultState = state; }

    public final BlockState m_49966_() { return defaultState; }
    public final BlockState defaultBlockState() { return m_49966_(); }

    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    public float m_49961_() { return f_60439_.friction; }

    /** A box in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** canSupportCenter: the face of the block at pos is solid over its middle. */
    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction face) {
        // Tests the collision shape between 7 and 9 sixteenths; Minecraft asks whether the face is
        // sturdy for center support, and excludes blocks in a tag from supporting on their bottom
        // face.
        return BlockState.covers(level.m_8055_(pos).m_60812_(level, pos), face, 7 / 16.0, 9 / 16.0);
    }

    /** The stacks the block's loot table gives at pos. */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        LootParams params = new LootParams(level).with(LootContextParams.f_81460_, Vec3.m_82512_(pos))
            .with(LootContextParams.BLOCK_STATE, state).with(LootContextParams.BLOCK_ENTITY, blockEntity);
        return LootTable.byId(state.m_60734_().lootTable()).getRandomItems(params);
    }

    /** Host use: drops the loot of a broken block as item entities. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (!(level instanceof ServerLevel server)) return;
        for (ItemStack stack : m_49869_(state, server, pos, blockEntity)) {
            // Each stack lands at the block's center with no random offset and no check of the
            // block-drop game rule, both of which Minecraft's popResource applies.
            ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
            level.m_7967_(item);
        }
    }

    public ResourceLocation id() { return BuiltInRegistries.f_256975_.m_7981_(this); }

    public ResourceLocation lootTable() {
        ResourceLocation id = id();
        return new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }

    public String m_7705_() {
        ResourceLocation id = id();
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_49954_() { return Component.m_237115_(m_7705_()); }

    @Override
    public Item asItem() { return Item.of(this); }

    @Override
    public String toString() { return "Block{" + id() + "}"; }
}
