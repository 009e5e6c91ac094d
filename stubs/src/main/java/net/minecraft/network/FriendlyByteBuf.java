// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (host class; not the real source).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.IOException;
import java.io.UncheckedIOException;

/** A netty buffer with the game's helpers (NBT, block positions). */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /** writeNbt: a null tag is written as the single byte 0. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        try { NbtIo.write(tag, new ByteBufOutputStream(this)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** readNbt: at most 2 MiB; null when a null tag was written. */
    public CompoundTag m_130260_() { return readNbt(0x200000L); }
    /** readAnySizeNbt. */
    public CompoundTag m_130261_() { return readNbt(Long.MAX_VALUE); }

    private CompoundTag readNbt(long limit) {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try {
            CompoundTag tag = NbtIo.read(new ByteBufInputStream(this));
            if (readerIndex() - start > limit) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + (readerIndex() - start) + " bytes where max allowed: " + limit);
            return tag;
        } catch (IOException e) { throw new IllegalStateException("Failed to read NBT: " + e, e); }
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) { writeLong(pos.m_121878_()); return this; }
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }
}
