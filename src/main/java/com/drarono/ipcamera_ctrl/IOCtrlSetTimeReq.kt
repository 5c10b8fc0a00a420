/*
 * Encodes a UTC time as a 32-bit little-endian integer and a one-byte time zone, padded to 8
 * bytes, and decodes them from the same offsets.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeByte8
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlSetTimeReq(
    val utc: Int, // UTC时间
    val tz: Byte, // 时区
) {
    private val reserved = ByteArray(3) // 留空

    fun getSize(): Int {
        // 4 bytes utc + 1 byte tz + 3 reserved = 8.
        return 5 + reserved.size
    }
    
    /**
     * 发送到设备
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())
        
        // 写入参数到ByteArray
        byteArray.writeInt32LE(utc, 0)
        byteArray.writeByte8(tz, 4)
        // Padding starts right after the single tz byte, filling bytes 5..7.
        reserved.copyInto(byteArray, 5)
        return byteArray
    }
    
    companion object {
        /**
         * 从设备端解析
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetTimeReq {
            val utc = byteArray.toInt32LE(0)
            val tz = byteArray.toByte8(4)
            return IOCtrlSetTimeReq(utc, tz)
        }
    }
}
