/*
 * Packs a pan-tilt-zoom command with its speed and zoom settings into a fixed 20-byte
 * little-endian buffer for the device, and rebuilds a request from one; toByteArray and
 * fromByteArray use the same offsets 0, 4, 8 and 12.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlSetPtzReq(
    val control: PtzCommand, // 云台控制命令
    val speed: UInt = 0u, // 云台运动速度
    val zoomRatio: UInt = 0u, // 变倍比例
    val zoomStep: UInt = 0u, // 变倍步长
) {
    /**
     * Declared in the class body, so it is left out of equals, hashCode, copy and toString.
     */
    private val reserved = ByteArray(4) // 留空

    fun getSize(): Int {
        // Four 4-byte fields plus 4 reserved bytes: 16 + 4 = 20.
        return 16 + reserved.size
    }
    
    /**
     * 发送到设备
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())
        
        // 写入参数到ByteArray
        byteArray.writeUInt32LE(control.value, 0)
        byteArray.writeUInt32LE(speed, 4)
        byteArray.writeUInt32LE(zoomRatio, 8)
        byteArray.writeUInt32LE(zoomStep, 12)
        reserved.copyInto(byteArray, 16)
        return byteArray
    }
    
    companion object {
        /**
         * 从设备端解析
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetPtzReq {
            // Only the first 16 bytes are read; the reserved tail is ignored.
            val control = byteArray.toUInt32LE(0)
            val speed = byteArray.toUInt32LE(4)
            val zoomRatio = byteArray.toUInt32LE(8)
            val zoomStep = byteArray.toUInt32LE(12)
            return IOCtrlSetPtzReq(PtzCommand.fromUInt(control), speed, zoomRatio, zoomStep)
        }
    }
}
