/*
 * Serializes recording mode, codec format and video quality as three 32-bit values at offsets 0, 4
 * and 8, followed by 4 reserved bytes, and parses the same layout back.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.lindtunnel.LindTunnel

data class IOCtrlSetRecModeReq(
    val mode: RecordMode,
    val codec: LindTunnel.CodecFormat,
    val quality: VideoQuality,
) {
    private val reserved = ByteArray(4) // 留空

    fun getSize(): Int {
        // 12 + 4 = 16 bytes in total.
        return 12 + reserved.size
    }
    
    /**
     * 发送到设备
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())
        
        // 写入参数到ByteArray
        byteArray.writeUInt32LE(mode.value, 0)
        byteArray.writeUInt32LE(codec.value, 4)
        byteArray.writeUInt32LE(quality.value, 8)
        // The reserved array starts zeroed, so bytes 12..15 go out as zero.
        reserved.copyInto(byteArray, 12)
        return byteArray
    }
    
    companion object {
        /**
         * 从设备端解析
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetRecModeReq {
            val mode = byteArray.toUInt32LE(0)
            val codec = byteArray.toUInt32LE(4)
            val quality = byteArray.toUInt32LE(8)
            // Each raw number is mapped back through that type's own lookup; the reserved tail is
            // not read.
            return IOCtrlSetRecModeReq(RecordMode.fromUInt(mode), LindTunnel.CodecFormat.fromUInt(codec), VideoQuality.fromInt(quality))
        }
    }
}
