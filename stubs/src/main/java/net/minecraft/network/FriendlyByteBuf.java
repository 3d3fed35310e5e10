// Stand-in for Minecraft's `FriendlyByteBuf` (host): only the members this mod calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A netty buffer with the game's value encodings (var-ints, positions, strings, tags, stacks...).
 * What is written reads back in the same order. The plain ByteBuf calls the mod makes are passed on.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** Host side: the wrapped netty buffer. */
    public ByteBuf unwrap() { return source; }

    // ---- plain ByteBuf calls

    public boolean release() { return source.release(); }

    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public char readChar() { return source.readChar(); }
    public FriendlyByteBuf writeChar(int v) { source.writeChar(v); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }
    public FriendlyByteBuf writeBytes(byte[] from) { source.writeBytes(from); return this; }

    // ---- var-ints

    /** writeVarInt: 7 bits a byte, high bit = more follows. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() { // readVarInt
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) { // writeVarLong
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long m_130258_() { // readVarLong
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // ---- arrays

    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); source.writeBytes(bytes); return this; } // writeByteArray

    public byte[] m_130101_(int max) { // readByteArray(max)
        int length = m_130242_();
        // Too long an array throws IllegalStateException here; the game throws netty's
        // DecoderException with the same message.
        if (length > max) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] out = new byte[length];
        source.readBytes(out);
        return out;
    }

    public FriendlyByteBuf m_130089_(int[] values) { // writeVarIntArray
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    public int[] m_130116_(int max) { // readVarIntArray(max)
        int length = m_130242_();
        if (length > max) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + max);
        int[] out = new int[length];
        for (int i = 0; i < length; i++) out[i] = m_130242_();
        return out;
    }

    // ---- positions, ids, enums

    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; } // writeBlockPos
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); } // readBlockPos


    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); } // writeEnum
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; } // readEnum

    // ---- strings

    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, MAX_STRING); } // writeUtf

    public FriendlyByteBuf m_130072_(String text, int max) { // writeUtf(max)
        // The game throws netty's EncoderException for too long a string and also limits the
        // encoded byte length, which this stub does not check.
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130277_() { return m_130136_(MAX_STRING); } // readUtf

    public String m_130136_(int max) { // readUtf(max)
        int length = m_130242_();
        // Both length checks throw IllegalStateException here, where the game throws
        // DecoderException.
        if (length > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return text;
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); } // writeResourceLocation
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING)); } // readResourceLocation

    // ---- tags and stacks

    /** writeNbt: the tag as SNBT text (null allowed). */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // The game writes binary NBT, with a single end byte for null; this stub writes a flag and
        // length-prefixed SNBT text, which m_130260_ below reads back but the game's reader would
        // not.
        source.writeBoolean(tag != null);
        if (tag != null) {
            byte[] bytes = tag.m_7916_().getBytes(StandardCharsets.UTF_8);
            m_130130_(bytes.length);
            source.writeBytes(bytes);
        }
        return this;
    }

    public CompoundTag m_130260_() { // readNbt: null when none was written
        if (!source.readBoolean()) return null;
        byte[] bytes = new byte[m_130242_()];
        source.readBytes(bytes);
        return TagParser.m_129359_(new String(bytes, StandardCharsets.UTF_8));
    }

    /** writeItem: present flag, item id, count, tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            source.writeBoolean(false);
            return this;
        }
        source.writeBoolean(true);
        // The game writes the item's numeric registry id and the count as a single byte; this stub
        // writes the id text and a var-int count.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) throw new IllegalStateException("Unregistered item in a buffer: " + stack.m_41720_());
        m_130085_(id);
        m_130130_(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    public ItemStack m_130267_() { // readItem
        if (!source.readBoolean()) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.m_7745_(m_130281_());
        int count = m_130242_();
        CompoundTag tag = m_130260_();
        if (item == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item, count);
        stack.m_41751_(tag);
        return stack;
    }
}
