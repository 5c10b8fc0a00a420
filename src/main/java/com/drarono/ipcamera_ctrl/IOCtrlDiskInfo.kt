/*
 * Represents one disk entry as a fixed 52-byte little-endian record. It holds a 4-byte id and a
 * 32-byte zero-padded name, then total, free, inode and iFree as signed 32-bit values. size sits
 * in the companion object, so IOCtrlDiskInfoResp can step through packed entries without an
 * instance. Both conversions use the same offsets.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlDiskInfo(
    val id: Int,
    val name: String,
    val total: Int,
    val free: Int,
    val inode: Int,
    val iFree: Int
) {
    companion object {
        private val nameSize = 32
        val size: Int get() {
            // 5 * 4 + 32 = 52 bytes; the getter recomputes this on every call, but the result
            // never changes.
            return Int.SIZE_BYTES.times(5) + nameSize
        }

        fun fromByteArray(byteArray: ByteArray): IOCtrlDiskInfo {
            val id = byteArray.toInt32LE(0)
            // The 32-byte field is decoded up to its first zero byte.
            val name = byteArray.copyOfRange(0+Int.SIZE_BYTES, 0+Int.SIZE_BYTES+ nameSize).decodeToString().substringBefore('\u0000')
            // The name occupies bytes 4 to 35, so the four counters start at 36, 40, 44 and 48.
            val total = byteArray.toInt32LE(0+Int.SIZE_BYTES+ nameSize)
            val free = byteArray.toInt32LE(0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES)
            val inode = byteArray.toInt32LE(0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES*2)
            val iFree = byteArray.toInt32LE(0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES*3)

            return IOCtrlDiskInfo(
                id = id,
                name = name,
                total = total,
                free = free,
                inode = inode,
                iFree = iFree
            )
        }
    }

    fun toByteArray(): ByteArray {
        val buffer = ByteArray(size)
        id.writeInt32LE(buffer, 0)

        // copyOf(32) zero-pads shorter names, which gives fromByteArray the terminator it stops
        // at.
        val nameByte = name.encodeToByteArray().copyOf(nameSize)
        // Names longer than 32 encoded bytes are cut at the field's end.
        nameByte.copyInto(buffer, 0+Int.SIZE_BYTES)

        total.writeInt32LE(buffer, 0+Int.SIZE_BYTES+ nameSize)
        free.writeInt32LE(buffer, 0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES)
        inode.writeInt32LE(buffer, 0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES*2)
        iFree.writeInt32LE(buffer, 0+Int.SIZE_BYTES+ nameSize+Int.SIZE_BYTES*3)
        return buffer
    }
}
