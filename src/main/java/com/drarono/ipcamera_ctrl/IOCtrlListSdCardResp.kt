/*
 * Encodes and decodes a little-endian listing response: an 8-byte header with total, package
 * index, last-package flag and item count, followed by MediaItem records of MediaItem.size bytes
 * each. toByteArray appends mediaList after the header in list order. fromByteArray slices records
 * back out and decodes each one through MediaItem.fromByteArray.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.toUShort16LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUByte8
import com.drarono.convert_extend.writeUShort16LE

data class IOCtrlListSdCardResp(
    val total: Int,
    val pkgIndex: UShort,
    val pkgLast: UByte,
    val count: UByte,
    val mediaList: ArrayList<MediaItem>
) {
    /**
     * This is only the header length; the encoded message is 8 + mediaList.size * MediaItem.size
     * bytes.
     */
    val size
        get() = 8

    fun toByteArray(): ByteArray {
        // leave room for the media items following the header
        val byteArray = ByteArray(size + mediaList.size * MediaItem.size)
        byteArray.writeInt32LE(total, 0)
        byteArray.writeUShort16LE(pkgIndex, 4)
        byteArray.writeUByte8(pkgLast, 6)
        byteArray.writeUByte8(count, 7)

        var offset = 8
        mediaList.forEach {
            it.toByteArray().copyInto(byteArray, offset)
            offset += MediaItem.size
        }

        return byteArray
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlListSdCardResp {
            val total = byteArray.toInt32LE(0)
            val pkgIndex = byteArray.toUShort16LE(4)
            val pkgLast = byteArray.toUByte8(6)
            val count = byteArray.toUByte8(7)
            val mediaList = arrayListOf<MediaItem>()

            var offset = 8
            // Counts whole records after the header; trailing bytes too few to fill a record are
            // ignored.
            val available = ((byteArray.size - offset) / MediaItem.size).coerceAtLeast(0)
            // The declared count is capped by the records present yet kept unchanged, so count may
            // exceed mediaList.size.
            repeat(minOf(count.toInt(), available)) {
                val mediaItemByteArray =
                    byteArray.copyOfRange(offset, offset + MediaItem.size)
                val mediaItem = MediaItem.fromByteArray(mediaItemByteArray)
                mediaList.add(mediaItem)
                offset += MediaItem.size
            }

            return IOCtrlListSdCardResp(total, pkgIndex, pkgLast, count, mediaList)
        }
    }
}
