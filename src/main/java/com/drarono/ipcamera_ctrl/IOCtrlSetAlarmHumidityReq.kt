/*
 * Holds the humidity alarm settings and converts them to and from a four-byte block. Mode, minimum
 * humidity and maximum humidity each take one byte at offsets 0 to 2, and offset 3 is a zero
 * reserved byte.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.writeByte8

data class IOCtrlSetAlarmHumidityReq(
    val mode: Byte,
    val humidityMin: Byte,
    val humidityMax: Byte
) {
    private val reserved: ByteArray = ByteArray(1)

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)

        data.writeByte8(mode, 0)
        data.writeByte8(humidityMin, 1)
        data.writeByte8(humidityMax, 2)

        reserved.copyInto(data, 3)

        return data
    }

    companion object {
        /**
         * Reads only offsets 0 to 2, so the input must hold at least three bytes, and the reserved
         * byte is ignored.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetAlarmHumidityReq {
            // mode			        : 湿度报警开关
            // humidity_min	        : 显示正在运行的闹钟的最小湿度
            // humidity_max	        : 显示正在运行的闹钟的最大湿度

            val mode = byteArray.toByte8(0)
            val humidityMin = byteArray.toByte8(1)
            val humidityMax = byteArray.toByte8(2)

            return IOCtrlSetAlarmHumidityReq(
                mode = mode,
                humidityMin = humidityMin,
                humidityMax = humidityMax
            )
        }
    }

    private val _size: Int = 4

    val size get() = _size
}
