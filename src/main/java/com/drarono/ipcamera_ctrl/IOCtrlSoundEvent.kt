/*
 * Holds a sound event (event type, level in db and a timestamp) as three 32-bit values plus 8
 * reserved bytes, 20 bytes in all; the constructor is private, so outside callers cannot invoke it
 * directly and get events from fromByteArray.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlSoundEvent private constructor(
    val type: IOCtrlEventType,
    val db: Int, // Range from INT32_MIN (-2147483648) to INT32_MAX (2147483647).
    val timestamp: UInt,
) {
    private val reserved = ByteArray(8) // 留空

    fun getSize(): Int {
        return 12 + reserved.size
    }
    
    /**
     * 发送到设备
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())
        
        // 写入参数到ByteArray
        byteArray.writeUInt32LE(type.value, 0)
        // db is signed, so negative levels keep their sign; type and timestamp are unsigned.
        byteArray.writeInt32LE(db, 4)
        byteArray.writeUInt32LE(timestamp, 8)
        reserved.copyInto(byteArray, 12)
        return byteArray
    }
    
    companion object {
        /**
         * 从设备端解析
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSoundEvent {
            val type = byteArray.toUInt32LE(0)
            val db = byteArray.toInt32LE(4)
            val timestamp = byteArray.toUInt32LE(8)
            // The 8 reserved bytes at 12..19 are not read.
            return IOCtrlSoundEvent(IOCtrlEventType.fromUInt(type), db, timestamp)
        }
    }
}
