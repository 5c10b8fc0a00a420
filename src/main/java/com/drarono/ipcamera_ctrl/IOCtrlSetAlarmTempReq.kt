/*
 * Holds the temperature alarm settings and converts them to and from an eight-byte block. Mode,
 * minimum, maximum and unit fill bytes 0 to 3 in that order, and bytes 4 to 7 are zero reserved
 * bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.writeByte8

data class IOCtrlSetAlarmTempReq(
    val mode: Byte,
    val temperatureMin: Byte,
    val temperatureMax: Byte,
    val unit: Byte,
) {
    private val reserved: ByteArray = ByteArray(4)

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)

        data.writeByte8(mode, 0)
        data.writeByte8(temperatureMin, 1)
        data.writeByte8(temperatureMax, 2)
        data.writeByte8(unit, 3)

        reserved.copyInto(data, 4)

        return data
    }

    companion object {
        /**
         * Reads only the first four bytes, so a shorter array fails, and the reserved tail is
         * ignored.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetAlarmTempReq {
            val mode = byteArray.toByte8(0)

            // 显示正在运行的闹钟的最小温度
            val temperatureMin = byteArray.toByte8(1)
            // 显示正在运行的闹钟的最大温度
            val temperatureMax = byteArray.toByte8(2)

            // 摄氏度或华氏度
            val unit = byteArray.toByte8(3)

            return IOCtrlSetAlarmTempReq(
                mode = mode,
                temperatureMin = temperatureMin,
                temperatureMax = temperatureMax,
                unit = unit
            )
        }
    }

    /**
     * Four field bytes plus four reserved bytes.
     */
    private val _size: Int = 8

    val size get() = _size
}
