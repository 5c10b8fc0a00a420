/*
 * Helpers that read and write fixed-width little-endian fields in byte arrays. Each call wraps the
 * array in a new ByteBuffer view and uses absolute offsets, so no position state is kept between
 * calls. The unsigned forms keep the signed value's bits.
 */
package com.drarono.convert_extend

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian readers and writers for the ipcamera_ctrl wire structs. Each reads or writes at
 * offset and throws IndexOutOfBoundsException when the field does not fit in the array.
 */
private fun ByteArray.le(): ByteBuffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

fun ByteArray.toInt32LE(offset: Int = 0): Int = le().getInt(offset)
/**
 * The bits are kept as they are: bytes FF FF FF FF read as -1, which becomes 4294967295u.
 */
fun ByteArray.toUInt32LE(offset: Int = 0): UInt = toInt32LE(offset).toUInt()
fun ByteArray.toShort16LE(offset: Int = 0): Short = le().getShort(offset)
fun ByteArray.toUShort16LE(offset: Int = 0): UShort = toShort16LE(offset).toUShort()
/**
 * The single-byte forms index the array directly, with no ByteBuffer.
 */
fun ByteArray.toByte8(offset: Int = 0): Byte = this[offset]
fun ByteArray.toUByte8(offset: Int = 0): UByte = this[offset].toUByte()
fun ByteArray.toFloat32LE(offset: Int = 0): Float = le().getFloat(offset)

fun ByteArray.writeInt32LE(value: Int, offset: Int) { le().putInt(offset, value) }
/**
 * 0xFFFFFFFFu becomes -1 and is written as FF FF FF FF.
 */
fun ByteArray.writeUInt32LE(value: UInt, offset: Int) = writeInt32LE(value.toInt(), offset)
fun ByteArray.writeShort16LE(value: Short, offset: Int) { le().putShort(offset, value) }
fun ByteArray.writeUShort16LE(value: UShort, offset: Int) = writeShort16LE(value.toShort(), offset)
fun ByteArray.writeByte8(value: Byte, offset: Int) { this[offset] = value }
fun ByteArray.writeUByte8(value: UByte, offset: Int) = writeByte8(value.toByte(), offset)
fun ByteArray.writeFloat32LE(value: Float, offset: Int) { le().putFloat(offset, value) }

/**
 * These are value-first forms of the ByteArray writers above, with the same argument order
 * otherwise.
 */
fun Int.writeInt32LE(bytes: ByteArray, offset: Int) = bytes.writeInt32LE(this, offset)
fun UInt.writeUInt32LE(bytes: ByteArray, offset: Int) = bytes.writeUInt32LE(this, offset)
fun UByte.writeUByte8(bytes: ByteArray, offset: Int) = bytes.writeUByte8(this, offset)
fun Float.writeFloat32LE(bytes: ByteArray, offset: Int) = bytes.writeFloat32LE(this, offset)

@JvmName("readInt32LE")
fun toInt32LE(bytes: ByteArray, offset: Int): Int = bytes.toInt32LE(offset)
@JvmName("readUInt32LE")
fun toUInt32LE(bytes: ByteArray, offset: Int): UInt = bytes.toUInt32LE(offset)
/**
 * This reads all 8 bytes at offset, so offset + 8 must fit in the array.
 */
fun toULong64LE(bytes: ByteArray, offset: Int): ULong = bytes.le().getLong(offset).toULong()

/**
 * Same clash as above: the extension writeInt32LE compiles to the same (byte[], int, int)
 * signature.
 */
@JvmName("putInt32LE")
fun writeInt32LE(bytes: ByteArray, value: Int, offset: Int) = bytes.writeInt32LE(value, offset)
@JvmName("putUInt32LE")
fun writeUInt32LE(bytes: ByteArray, value: UInt, offset: Int) = bytes.writeUInt32LE(value, offset)
/**
 * toLong keeps the bits, so ULong values above Long.MAX_VALUE are written as their
 * two's-complement bytes.
 */
fun writeULong64LE(bytes: ByteArray, value: ULong, offset: Int) { bytes.le().putLong(offset, value.toLong()) }
