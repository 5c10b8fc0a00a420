/*
 * Carries a single volume value as a 32-bit little-endian integer followed by 4 reserved bytes, 8
 * bytes in all.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlSetVolumeReq(
    val volume: Int,
) {
    private val reserved = ByteArray(4) // 留空

    fun getSize(): Int {
        return 4 + reserved.size
    }

    /**
     * 发送到设备
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())

        // 写入参数到ByteArray
        byteArray.writeInt32LE(volume, 0)
        // The reserved bytes stay zero, filling bytes 4..7.
        reserved.copyInto(byteArray, 4)
        return byteArray
    }

    companion object {
        /**
         * 从设备端解析
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetVolumeReq {
            // No offset is passed, so the read position is the helper's default.
            val volume = byteArray.toInt32LE()
            return IOCtrlSetVolumeReq(volume)
        }
    }
}
