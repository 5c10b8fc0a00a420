/*
 * Encodes a disk-format request as 8 bytes: a signed 32-bit little-endian id, then 4 zero reserved
 * bytes. It decodes the same bytes back into the id.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlDiskFormatReq(
    val id: Int
) {
    private val reserved = ByteArray(4)
    private val _size = Int.SIZE_BYTES + reserved.size

    fun getSize(): Int = _size

    fun toByteArray(): ByteArray {
        val buffer = ByteArray(_size)
        id.writeInt32LE(buffer, 0)
        reserved.copyInto(buffer, Int.SIZE_BYTES)
        return buffer
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlDiskFormatReq {
            // Only the id is read; the four reserved bytes are ignored.
            val id = byteArray.toInt32LE()
            return IOCtrlDiskFormatReq(id)
        }
    }
}
