/*
 * Converts the infrared mode to and from an eight-byte block that holds a little-endian Int mode
 * and four zero reserved bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlSetIrModeReq(val mode: Int) {
    private val reserved: ByteArray = ByteArray(4)

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)

        data.writeInt32LE(mode, 0)
        reserved.copyInto(data, 4)

        return data
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlSetIrModeReq {
            // Only the mode is decoded, and the reserved bytes are never read.
            val mode = byteArray.toInt32LE()

            return IOCtrlSetIrModeReq(mode = mode)
        }
    }

    private val _size: Int = 8

    val size get() = _size
}
