/*
 * Converts a 60-byte media record to and from bytes. The first ten bytes are a little-endian
 * header holding id, duration, type, favorite, focus and the name length. The name follows from
 * offset 10. The constructor is private, so fromByteArray is how callers build one from raw bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toShort16LE
import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.writeByte8
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeShort16LE
import com.drarono.convert_extend.writeUByte8

data class MediaItem private constructor(
    val id: Int,
    val duration: Short,
    val type: FileType,
    val favorite: Byte,
    val focus: Byte,
    val len: UByte,
    val name: String
) {
    /**
     * Each field goes to its fixed offset. len is written as stored and is not recomputed from the
     * name's encoded length.
     */
    fun toByteArray(): ByteArray {
        return ByteArray(dataSize).apply {
            writeInt32LE(id, 0)
            writeShort16LE(duration, 4)
            writeByte8(type.value, 6)
            writeByte8(favorite, 7)
            writeByte8(focus, 8)
            writeUByte8(len, 9)

            // The encoded name is copied starting at offset 10, cut at the record's 50 name bytes.
            name.encodeToByteArray().copyOf(dataSize - 10).copyInto(this, 10)
        }
    }

    companion object {
        private const val pathSize = 48
        /**
         * Total record length; after the ten-byte header this leaves 50 bytes for the name.
         */
        private const val dataSize = 60
        val size = dataSize

        fun fromByteArray(byteArray: ByteArray): MediaItem {
            // the name occupies `len` bytes right after the fixed header
            val len = byteArray.toUByte8(9)
            // Caps the name end at both the record and the input length. For example, len 80 gives
            // 90, cut to 60 for a full record, and a 40-byte input cuts it to 40.
            val nameEnd = (10 + len.toInt()).coerceAtMost(minOf(dataSize, byteArray.size))
            return MediaItem(
                id = byteArray.toInt32LE(0),
                duration = byteArray.toShort16LE(4),
                type = FileType.fromByte(byteArray.toByte8(6)),
                favorite = byteArray.toByte8(7),
                focus = byteArray.toByte8(8),
                len = len,
                name = byteArray.copyOfRange(10, nameEnd).decodeToString()
            )
        }

    }
}
