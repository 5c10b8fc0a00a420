/*
 * Encodes a request carrying one camera ID as a 12-byte record, a little-endian ID followed by
 * eight reserved bytes, and decodes the ID back from bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlVideoStartReq(
    val cameraID: UInt
) {
    val size = 4 + 8
    private val reserved = ByteArray(8)

    fun toByteArray(): ByteArray {
        val bytes = ByteArray(size)
        bytes.writeUInt32LE(cameraID, 0)
        // The reserved bytes fill offsets 4 to 11.
        reserved.copyInto(bytes, 4)
        return bytes
    }

    companion object {
        /**
         * Reads only the first four bytes, so the reserved tail is ignored.
         */
        fun fromByteArray(byteArray: ByteArray) =
            IOCtrlVideoStartReq(
                cameraID = byteArray.toUInt32LE()
            )
    }
}
