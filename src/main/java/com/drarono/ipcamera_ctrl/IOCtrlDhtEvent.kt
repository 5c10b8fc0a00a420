/*
 * Converts a temperature-humidity event between an object and its 24-byte little-endian form.
 * toByteArray and fromByteArray derive every offset from the same SIZE_BYTES sums, so any change
 * to a field has to be made in both. The event type is stored as its numeric code and mapped back
 * through IOCtrlEventType on parsing.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toFloat32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeFloat32LE
import com.drarono.convert_extend.writeUInt32LE

/**
 * 解码后的温湿度事件结构（DHT），小端序列化。
 *
 * 字节布局：
 *  0: type         (4B)
 *  4: temperature  (4B float)
 *  8: humidity     (4B float)
 * 12: timestamp    (4B)
 * 16: reserved[8]  (8B)
 * -- 总大小：24 字节
 */
data class IOCtrlDhtEvent(
    val type: IOCtrlEventType,
    val temperature: Float,
    val humidity: Float,
    val timestamp: UInt,
) {
    // 各字段之和加 8 字节保留区，共 24 字节。
    private val _size = UInt.SIZE_BYTES + Float.SIZE_BYTES * 2 + UInt.SIZE_BYTES + 8

    /**
     * This is per instance, but it is 24 for every event.
     */
    val size: Int get() = _size

    /**
     * This is declared after _size, which is why _size counts these bytes as a literal 8: reading
     * reserved.size there would touch a field that is not yet initialized. It is never filled, so
     * the last 8 bytes are always zero.
     */
    private val reserved = ByteArray(8)

    /**
     * 结构体序列化为小端字节数组。
     */
    fun toByteArray(): ByteArray {
        // Example: a temperature of 25.5f is 0x41CC0000, so it lands at offsets 4 to 7 as the
        // bytes 00 00 CC 41.
        val buffer = ByteArray(_size)
        // type (4B)
        type.value.writeUInt32LE(buffer, 0)
        // temperature (4B float)
        temperature.writeFloat32LE(buffer, UInt.SIZE_BYTES)
        // humidity (4B float)
        humidity.writeFloat32LE(buffer, UInt.SIZE_BYTES + Float.SIZE_BYTES)
        // timestamp (4B)
        timestamp.writeUInt32LE(buffer, UInt.SIZE_BYTES + Float.SIZE_BYTES * 2)
        // reserved (8B)
        reserved.copyInto(buffer, UInt.SIZE_BYTES + Float.SIZE_BYTES * 2 + UInt.SIZE_BYTES)
        return buffer
    }

    companion object {
        /**
         * 从小端字节数组解析。
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlDhtEvent {
            // IOCtrlEventType.fromUInt decides how a code with no matching type is handled.
            val typeVal = byteArray.toUInt32LE(0)
            val temperature = byteArray.toFloat32LE(UInt.SIZE_BYTES)
            val humidity = byteArray.toFloat32LE(UInt.SIZE_BYTES + Float.SIZE_BYTES)
            // Bytes 16 to 23 are not read, so reserved content never reaches the object.
            val timestamp = byteArray.toUInt32LE(UInt.SIZE_BYTES + Float.SIZE_BYTES * 2)
            return IOCtrlDhtEvent(
                type = IOCtrlEventType.fromUInt(typeVal),
                temperature = temperature,
                humidity = humidity,
                timestamp = timestamp,
            )
        }
    }
}
