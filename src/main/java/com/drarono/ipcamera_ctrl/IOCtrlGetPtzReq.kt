/*
 * Encodes a request as 8 bytes: the command value in bytes 0–3 and four reserved bytes in 4–7,
 * which ByteArray fills with zeros. Decoding reads only the command number.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlGetPtzReq(val control: PtzCommand) {

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetPtzReq {
           val control =  byteArray.toUInt32LE()
            return IOCtrlGetPtzReq(PtzCommand.fromUInt(control))
        }
    }

    private val reserved = ByteArray(4);
    private val _size: Int = 8;

    val size: Int get() = _size;

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size);
        byteArray.writeUInt32LE(control.value, 0)
        reserved.copyInto(byteArray,4);
        return byteArray;
    }
}
