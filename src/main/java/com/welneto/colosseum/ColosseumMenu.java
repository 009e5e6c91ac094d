package com.welneto.colosseum;

import com.welneto.colours.Fights;
import com.welneto.compat.ExperienceCurrency;
import com.welneto.registry.InvaderMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Button-only menu of the colosseum stone: match setup and the arena store. Multi-part values such as
 * match codes and store offer indices arrive as 6-bit button chunks offset by 64.
 *
 * <p>There are no slots, so {@code quickMoveStack} has nothing to move.
 */
public class ColosseumMenu extends AbstractContainerMenu {
public final BlockPos stone;
    public final CompoundTag data;
    private final Player owner;
    /** Four 16-bit balance words plus the last store status. */
    private final ContainerData store = new SimpleContainerData(5);
    /** Store offer index, assembled from two 6-bit chunks. */
    private int offer = -1;
    private int offerChunks;

    public long experience() {
        long out = 0;
        // Words 1, 2, 0, 0 rebuild 0x20001, i.e. 131073; a set top bit reads negative and is
        // clamped to 0.
        for (int index = 0; index < 4; index++) out |= (long) (store.m_6413_(index) & 0xffff) << (16 * index);
        return Math.max(0L, out);
    }
public int storeStatus() { return store.m_6413_(4); }
    private void syncCrowns() {
        if (owner instanceof ServerPlayer player) {
            long copper = ExperienceCurrency.balance(player);
            // Only the server fills the words; the client receives them through the data slots
            // added in the constructor.
            for (int word = 0; word < 4; word++) store.m_8050_(word, (int) (copper >>> (16 * word) & 0xffff));
        }
    }
    /**
     * Refreshes the balance before every broadcast, so a purchase also pushes the new total.
     */
    @Override public void m_38946_() { syncCrowns(); super.m_38946_(); }
public ColosseumMenu(int id, Inventory playerInventory, BlockPos stone, CompoundTag data) {
        super(InvaderMenus.COLOSSEUM.get(), id);
        this.stone = stone;
        this.data = data;
        this.owner = playerInventory.f_35978_;
        if (owner instanceof ServerPlayer player) Crowns.flush(player);
        syncCrowns();
        m_38884_(store);
    }

    public ColosseumMenu(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        this(id, playerInventory, buf.m_130135_(), readData(buf));
    }

    private static CompoundTag readData(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A missing tag becomes an empty one, so data is never null.
        return tag == null ? new CompoundTag() : tag;
    }

    /** Custom match code, assembled from five 6-bit chunks. */
    private int custom = -1, customChunks;
    private boolean rankedPacket;
    private boolean deathmatch;

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the owning server player, with this menu open and still in range, can press
        // buttons.
        if (!(player instanceof ServerPlayer server) || player != owner || player.f_36096_ != this
                || !m_6875_(player)) return false;
        // Start a new store offer index; two chunk ids follow.
        if (id == ArenaStore.BEGIN) {
            // Clearing custom sends the following chunk ids to the offer rather than a match code.
            custom = -1;
            offer = 0;
            offerChunks = 0;
            return true;
        }
        // Buy the assembled offer, checked against range and ongoing fights.
        if (id == ArenaStore.BUY) {
            // Fewer or more than two chunks yields -1, which buy() rejects as INVALID.
            int selected = offerChunks == 2 ? offer : -1;
            offer = -1;
            offerChunks = 0;
            int result;
            // 64 is a squared distance: 8 blocks from the stone centre, closer than m_6875_
            // requires.
            if (player.m_20275_(stone.m_123341_() + .5, stone.m_123342_() + .5, stone.m_123343_() + .5) > 64) result = ArenaStore.DISTANCE;
else if (Matches.inMatch(player.m_20148_()) || Fights.isMember(player.m_20148_())) result = ArenaStore.FIGHT;
else result = ArenaStore.buy(server, selected);
            store.m_8050_(4, result);
            m_38946_();
            return true;
        }

        // Deathmatch rules toggle.
        if (id == 24 || id == 25) {
            deathmatch = id == 25;
            return true;
        }
        // Begin a custom (10) or ranked-format (12) code; five chunk ids follow.
        if (id == 10 || id == 12) {
            rankedPacket = id == 12;
            customChunks = 0;
            offer = -1;
            custom = 0;
            return true;
        }
        if (id >= 64 && id < 128) {
            if (offer >= 0) {
                // A third chunk discards the offer; two chunks cover indices 0 to 4095.
                if (++offerChunks <= 2) offer = offer << 6 | id - 64;
                else offer = -1;
            } else if (custom >= 0) {
                // Five 6-bit chunks need 30 bits, so the code stays a non-negative int.
                if (++customChunks <= 5) custom = custom << 6 | id - 64;
                else custom = -1; // too many chunks; discard the code
            }
            return true;
        }

        // Switch the stone between the small (20) and large (21) arena, then close and reopen its menu.
        if (id == 20 || id == 21) {
            BlockState state = server.m_9236_().m_8055_(stone);
            if (!(state.m_60734_() instanceof ColosseumStoneBlock) || Matches.inMatch(server.m_20148_())) return false;
            Arena arena = Arena.find(server.m_9236_(), stone);
            if (arena == null || !arena.open) return false;
            server.m_9236_().m_7731_(stone, state.m_61124_(ColosseumStoneBlock.LARGE, id == 21), 3);
            // The menu is closed and reopened so the new one is built for the changed stone state.
            server.m_6915_();
            ColosseumStoneBlock.open(server, stone);
            return true;
        }

        // Ids 1 to 5 start ranked play with size index id - 1.
        boolean ranked = id >= 1 && id <= 5;
        // Start id must match the code kind (11 custom, 13 ranked-format) and all five chunks must
        // have arrived.
        boolean go = (id == 11 && !rankedPacket || id == 13 && rankedPacket) && custom >= 0 && customChunks == 5;
        if (!ranked && !go) return false;

        Arena arena = Arena.find(server.m_9236_(), stone);
        if (arena == null) return false;
        server.m_6915_();
        if (ranked) Matches.startRanked(server, arena, ColosseumOptions.sizeOf(id - 1));
        else {
            int value = custom;
            // Cleared so one code starts at most one match without being sent again.
            custom = -1;
            if (rankedPacket) Matches.startRankedFormat(server, arena, ColosseumOptions.decode(value)[0], deathmatch);
            else Matches.startCustom(server, arena, ColosseumOptions.decode(value), deathmatch);
        }
        return true;
    }

    @Override
public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_; // the inventory is unchanged
    }

    @Override
    public boolean m_6875_(Player player) {
        // Squared distance, so the menu stays valid within 96 blocks and while the stone block
        // remains.
        return player.m_20275_(stone.m_123341_() + .5, stone.m_123342_() + .5, stone.m_123343_() + .5) < 96 * 96
                && player.m_9236_().m_8055_(stone).m_60734_() instanceof ColosseumStoneBlock;
    }
}
