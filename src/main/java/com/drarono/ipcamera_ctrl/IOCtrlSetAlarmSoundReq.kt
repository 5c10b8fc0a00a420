/*
 * Holds the sound alarm switch and sensitivity and converts them to and from a four-byte block.
 * Each takes one byte, at offsets 0 and 1, followed by two zero reserved bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.writeByte8

data class IOCtrlSetAlarmSoundReq(
    val mode: Byte,
    val sensitivity: Byte
) {
    private val reserved: ByteArray = ByteArray(2)

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)

        data.writeByte8(mode, 0)
        data.writeByte8(sensitivity, 1)

        reserved.copyInto(data, 2)

        return data
    }

    companion object {
        /**
         * Needs at least two input bytes and skips offsets 2 and 3.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetAlarmSoundReq {
            // mode			        :  是否开启或关闭
            // sensitivity	        :  声音闹钟灵敏度

            val mode = byteArray.toByte8(0)
            val sensitivity = byteArray.toByte8(1)

            return IOCtrlSetAlarmSoundReq(
                mode = mode,
                sensitivity = sensitivity
            )
        }
    }

    private val _size: Int = 4

    val size get() = _size
}
