/*
 * Encodes and decodes an eight-byte reply: a little-endian Int result at offset 0, then four zero
 * reserved bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlResponse(val result: Int) {
    private val reserved: ByteArray = ByteArray(4)

    companion object {
        private const val dataSize = 8

        // Reads only the result at offset 0 and never checks the reserved bytes.
        fun fromByteArray(byteArray: ByteArray): IOCtrlResponse {
            val result = byteArray.toInt32LE(0)
            return IOCtrlResponse(result)
        }

        val size get() = dataSize
    }


    fun toByteArray(): ByteArray {
        val data = ByteArray(size)
        data.writeInt32LE(result, 0)
        reserved.copyInto(data, 4)

        return data
    }

}
