package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUInt32LE

/**
 * Fixed layout, little-endian: result at 0, version at 4, a 1000-byte description at 8 and 4
 * reserved bytes at 1008, for 1012 bytes in all.
 */
data class IOCtrlCheckOtaResp private constructor(
    val result: Int,                //<! [0,ok] [1~n,错误码]
    val version: UInt,              //<! 新版本版本号
    val description: String
) {
    /**
     * Always zero-filled; it only pads the encoded form and plays no part in equality.
     */
    private val reserved : ByteArray = ByteArray(4)

    companion object {
        private const val descriptionSize = 1000

        // Needs at least 1008 bytes or copyOfRange throws; the description ends at its first zero
        // byte.
        fun fromByteArray(byteArray: ByteArray) : IOCtrlCheckOtaResp{
            val result = byteArray.toInt32LE(0)
            val version = byteArray.toUInt32LE(4)
            val description = byteArray.copyOfRange(8, 8 + descriptionSize).decodeToString().substringBefore('\u0000')
            return IOCtrlCheckOtaResp(result, version, description)
        }
    }

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size)
        byteArray.writeInt32LE(result, 0)
        byteArray.writeUInt32LE(version, 4)
        // A description longer than 1000 UTF-8 bytes is cut at the field's end.
        description.encodeToByteArray().copyOf(descriptionSize).copyInto(byteArray, 8)
        reserved.copyInto(byteArray, 8 + descriptionSize)
        return byteArray
    }

    /**
     * 4 + 4 + 1000 + 4 = 1012.
     */
    val size = 4 + 4 + descriptionSize + 4
}
