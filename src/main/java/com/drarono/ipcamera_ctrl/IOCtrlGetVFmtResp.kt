/*
 * Converts a video format response to and from a 24-byte little-endian buffer. cameraID, codec,
 * quality, width and height fill offsets 0 to 16 in 4-byte steps, and four reserved bytes follow
 * at 20. Codec and quality travel as their numeric value and are rebuilt with fromUInt and
 * fromInt, while cameraID, width and height are copied as raw UInt.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.lindtunnel.LindTunnel

data class IOCtrlGetVFmtResp(
    val cameraID: UInt,
    val codec: LindTunnel.CodecFormat,
    val quality: VideoQuality,
    val width: UInt,
    val height: UInt
) {
    /**
     * Not in the constructor, so it is excluded from equals and hashCode; it stays zero and is
     * written but never read.
     */
    private val reserved = ByteArray(4) { 0 } // 保留字段

    companion object {
        private const val dataSize = 4 * 6 // 每个字段 4 字节，共 6 个字段

        /**
         * 从字节数组中解析出 IOCtrlGetVFmtResp 对象
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetVFmtResp {
            // Needs at least 20 bytes; the reserved slot at 20 is skipped.
            val cameraID = byteArray.toUInt32LE(0)
            val codecRaw = byteArray.toUInt32LE(4)
            val qualityRaw = byteArray.toUInt32LE(8)
            val width = byteArray.toUInt32LE(12)
            val height = byteArray.toUInt32LE(16)

            return IOCtrlGetVFmtResp(
                cameraID = cameraID,
                codec = LindTunnel.CodecFormat.fromUInt(codecRaw),
                quality = VideoQuality.fromInt(qualityRaw),
                width = width,
                height = height
            )
        }

        /**
         * 返回对象的总大小（字节数）
         */
        val size: Int
            get() = dataSize
    }

    /**
     * 将对象序列化为字节数组
     */
    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(dataSize)

        byteArray.writeUInt32LE(cameraID, 0)     // cameraID
        byteArray.writeUInt32LE(codec.value, 4) // codec
        byteArray.writeUInt32LE(quality.value, 8) // quality
        byteArray.writeUInt32LE(width, 12)      // width
        byteArray.writeUInt32LE(height, 16)     // height

        reserved.copyInto(byteArray, 20)        // reserved (4 bytes)

        return byteArray
    }
}
