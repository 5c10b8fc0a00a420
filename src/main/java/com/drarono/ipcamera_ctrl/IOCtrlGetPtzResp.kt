/*
 * Maps a PTZ response to and from a 12-byte little-endian buffer: control sits at offset 0, result
 * at offset 4 and four zero reserved bytes at offset 8.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlGetPtzResp(
    val control: PtzCommand,
    val result: Int
) {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode and copy.
     */
    private val reserved = ByteArray(4) { 0 } // 保留字段

    companion object {
        /**
         * Needs at least 8 bytes; bytes 8 to 11 are never read.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetPtzResp {
            val control = byteArray.toUInt32LE(0)
            val result = byteArray.toInt32LE(4)
            return IOCtrlGetPtzResp(
                PtzCommand.fromUInt(control),
                result
            )
        }
    }

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(getSize())
        byteArray.writeUInt32LE(control.value, 0) // control (4 bytes)
        byteArray.writeInt32LE(result, 4) // result (4 bytes)
        reserved.copyInto(byteArray, 8)
        return byteArray
    }

    fun getSize(): Int {
        return 4 + 4 + 4 // control + result + reserved
    }
}
