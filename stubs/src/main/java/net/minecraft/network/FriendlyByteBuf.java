// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with Minecraft's packet helpers (Minecraft is not served by any reachable registry).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.*;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** readEnum: by ordinal, as a var-int */
    public <T extends java.lang.Enum<T>> T m_130066_(Class<T> enumClass) { return enumClass.getEnumConstants()[m_130242_()]; }
    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { m_130130_(value.ordinal()); return this; }

    /** writeUtf: UTF-8 with a var-int byte length, at most 32767 characters */
    public void m_130070_(String s) { m_130072_(s, MAX_STRING_LENGTH); }
    /** writeUtf(s, maxLength) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }
    /** readUtf */
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }
    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeVarInt: seven bits a byte, low bits first */
    public void m_130130_(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
    }
    /** readVarInt */
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeUUID: two longs */
    public void m_130077_(UUID uuid) { writeLong(uuid.getMostSignificantBits()); writeLong(uuid.getLeastSignificantBits()); }
    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation location) { m_130070_(location.toString()); return this; }
    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }

    /** writeNbt: a 0 byte for null, else 10 and the compound as SNBT text (this stand-in's own wire form) */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        writeByte(10);
        // Minecraft writes the compound as binary NBT after the type byte, so bytes from one form
        // cannot be read by the other.
        return m_130072_(tag.toString(), Integer.MAX_VALUE / 3);
    }
    /** readNbt */
    public CompoundTag m_130260_() {
        // Any nonzero first byte is taken as the start of a compound. Minecraft rewinds to that
        // byte and reads a binary tag, and by default it also limits the read to 2097152 bytes.
        if (readByte() == 0) return null;
        try {
            return TagParser.m_129359_(m_130136_(Integer.MAX_VALUE / 3));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalStateException("Bad NBT: " + e.getMessage(), e);
        }
    }

    // ByteBuf: every abstract method delegates to the wrapped buffer (generated from javap io.netty.buffer.ByteBuf).
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a0) { return source.capacity(a0); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { return source.order(a0); }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return source.readerIndex(a0); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return source.writerIndex(a0); }
    @Override public ByteBuf setIndex(int a0, int a1) { return source.setIndex(a0, a1); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public ByteBuf clear() { return source.clear(); }
    @Override public ByteBuf markReaderIndex() { return source.markReaderIndex(); }
    @Override public ByteBuf resetReaderIndex() { return source.resetReaderIndex(); }
    @Override public ByteBuf markWriterIndex() { return source.markWriterIndex(); }
    @Override public ByteBuf resetWriterIndex() { return source.resetWriterIndex(); }
    @Override public ByteBuf discardReadBytes() { return source.discardReadBytes(); }
    @Override public ByteBuf discardSomeReadBytes() { return source.discardSomeReadBytes(); }
    @Override public ByteBuf ensureWritable(int a0) { return source.ensureWritable(a0); }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return source.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return source.getBytes(a0, a1, a2); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return source.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return source.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return source.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return source.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return source.setBoolean(a0, a1); }
    @Override public ByteBuf setByte(int a0, int a1) { return source.setByte(a0, a1); }
    @Override public ByteBuf setShort(int a0, int a1) { return source.setShort(a0, a1); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return source.setShortLE(a0, a1); }
    @Override public ByteBuf setMedium(int a0, int a1) { return source.setMedium(a0, a1); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return source.setMediumLE(a0, a1); }
    @Override public ByteBuf setInt(int a0, int a1) { return source.setInt(a0, a1); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return source.setIntLE(a0, a1); }
    @Override public ByteBuf setLong(int a0, long a1) { return source.setLong(a0, a1); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return source.setLongLE(a0, a1); }
    @Override public ByteBuf setChar(int a0, int a1) { return source.setChar(a0, a1); }
    @Override public ByteBuf setFloat(int a0, float a1) { return source.setFloat(a0, a1); }
    @Override public ByteBuf setDouble(int a0, double a1) { return source.setDouble(a0, a1); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return source.setBytes(a0, a1); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return source.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return source.setBytes(a0, a1); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return source.setBytes(a0, a1); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { return source.setZero(a0, a1); }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a0) { return source.readBytes(a0); }
    @Override public ByteBuf readSlice(int a0) { return source.readSlice(a0); }
    @Override public ByteBuf readRetainedSlice(int a0) { return source.readRetainedSlice(a0); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return source.readBytes(a0); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return source.readBytes(a0, a1); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(byte[] a0) { return source.readBytes(a0); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { return source.readBytes(a0); }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { return source.skipBytes(a0); }
    @Override public ByteBuf writeBoolean(boolean a0) { return source.writeBoolean(a0); }
    @Override public ByteBuf writeByte(int a0) { return source.writeByte(a0); }
    @Override public ByteBuf writeShort(int a0) { return source.writeShort(a0); }
    @Override public ByteBuf writeShortLE(int a0) { return source.writeShortLE(a0); }
    @Override public ByteBuf writeMedium(int a0) { return source.writeMedium(a0); }
    @Override public ByteBuf writeMediumLE(int a0) { return source.writeMediumLE(a0); }
    @Override public ByteBuf writeInt(int a0) { return source.writeInt(a0); }
    @Override public ByteBuf writeIntLE(int a0) { return source.writeIntLE(a0); }
    @Override public ByteBuf writeLong(long a0) { return source.writeLong(a0); }
    @Override public ByteBuf writeLongLE(long a0) { return source.writeLongLE(a0); }
    @Override public ByteBuf writeChar(int a0) { return source.writeChar(a0); }
    @Override public ByteBuf writeFloat(float a0) { return source.writeFloat(a0); }
    @Override public ByteBuf writeDouble(double a0) { return source.writeDouble(a0); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return source.writeBytes(a0); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return source.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(byte[] a0) { return source.writeBytes(a0); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { return source.writeBytes(a0); }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { return source.writeZero(a0); }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int a0, int a1) { return source.copy(a0, a1); }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf slice(int a0, int a1) { return source.slice(a0, a1); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return source.retainedSlice(a0, a1); }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a0) { return source.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return source.compareTo(a0); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a0) { return source.retain(a0); }
    @Override public ByteBuf retain() { return source.retain(); }
    @Override public ByteBuf touch() { return source.touch(); }
    @Override public ByteBuf touch(Object a0) { return source.touch(a0); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a0) { return source.release(a0); }
}
