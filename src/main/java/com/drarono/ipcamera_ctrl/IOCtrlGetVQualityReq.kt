/*
 * Serializes a video quality request for one camera into a 12-byte little-endian buffer, with
 * cameraID at 0, the quality value at 4 and four zero bytes at 8, and parses the first two fields
 * back.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE

// 视频质量获取请求结构
data class IOCtrlGetVQualityReq(
    val cameraID: UInt,              // 摄像头ID
    val quality: VideoQuality   // 视频质量
) {
    private val reserved = ByteArray(4){0}

    fun getSize(): Int {
        return 4 + 4 + 4 // cameraID(4) + quality(4) + reserved(4)
    }

    // 序列化为字节数组
    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(getSize())

        // 按顺序写入各字段
        byteArray.writeUInt32LE(cameraID, 0)      // 写入 cameraID
        byteArray.writeUInt32LE(quality.value, 4)      // 写入 quality
        reserved.copyInto(byteArray,8) // 写入 reserved

        return byteArray
    }

    companion object {
        /**
         * Reads only bytes 0 to 7, so any reserved contents are dropped.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetVQualityReq {
            val cameraID = byteArray.toUInt32LE(0)
            val qualityRaw = byteArray.toUInt32LE(4)

            return IOCtrlGetVQualityReq(cameraID, VideoQuality.fromInt(qualityRaw))
        }
    }
}
