/*
 * Converts a 12-byte reading of timestamp, temperature and humidity to and from bytes.
 * IOCtrlGetDhtHistoryResp relies on getSize to step through packed readings.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toFloat32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeFloat32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlGetCurDhtResp(
    val timestamp: UInt,
    val temperature: Float,
    val humidity: Float,
) {
    companion object {
        private const val dataSize = 12;

        fun getSize(): Int {
            return dataSize;
        }

        /**
         * Timestamp sits at bytes 0–3, temperature at 4–7 and humidity at 8–11, which are the
         * offsets toByteArray writes.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetCurDhtResp {
            val timestamp = byteArray.toUInt32LE(0)
            val temperature = byteArray.toFloat32LE(4);
            val humidity = byteArray.toFloat32LE(8);
            return IOCtrlGetCurDhtResp(
                timestamp,
                temperature,
                humidity
            )
        }
    }

    /**
     * Sizes the buffer from getSize, so its length stays tied to dataSize.
     */
    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(IOCtrlGetCurDhtResp.getSize())
        byteArray.writeUInt32LE(timestamp, 0)
        byteArray.writeFloat32LE(temperature, 4)
        byteArray.writeFloat32LE(humidity, 8)
        return byteArray
    }
}
