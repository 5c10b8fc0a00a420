/*
 * Builds and parses a fixed 140-byte little-endian request laid out as follows: a file type byte
 * at 0, three zero bytes at 1–3, a sort value at 4, a favorite integer at 8 and a zero-padded
 * 128-byte path at 12. The sort defaults to name ascending when the caller does not give one.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeByte8
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlListSdCardReq(
    val type: FileType,
    val sort: BySortType = BySortType.LDT_SORT_BY_NAME_ASC,
    val favorite: Int,
    val path: String
) {
    /**
     * These bytes are written as zeros into bytes 1–3, and fromByteArray skips them.
     */
    private val reserved = ByteArray(reservedSize)
    /**
     * 128 + 3 + 1 + 4 + 4 = 140 bytes, the same for every path.
     */
    val size
        get() = pathSize + reservedSize + 1 + 4 + 4

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size)
        byteArray.writeByte8(type.value, 0)
        reserved.copyInto(byteArray, 1)
        byteArray.writeUInt32LE(sort.value, 4)
        byteArray.writeInt32LE(favorite, 8)
        // The path is cut at its field's width; unused path bytes stay zero.
        path.encodeToByteArray().copyOf(pathSize).copyInto(byteArray, 12)

        return byteArray
    }

    companion object {
        private const val pathSize = 128
        private const val reservedSize = 3

        fun fromByteArray(byteArray: ByteArray): IOCtrlListSdCardReq {
            val type = byteArray.toByte8(0)
            val sort = byteArray.toUInt32LE(4)
            val favorite = byteArray.toInt32LE(8)
            // The 128-byte field is decoded up to its first zero byte; the input must hold at least
            // 140 bytes.
            val path = byteArray.copyOfRange(
                12, 12 + pathSize
            ).decodeToString().substringBefore('\u0000')

            // Raw type and sort values are turned back into enums through FileType.fromByte and
            // BySortType.fromUInt.
            return IOCtrlListSdCardReq(
                FileType.fromByte(type),
                BySortType.fromUInt(sort),
                favorite,
                path
            )
        }
    }
}
