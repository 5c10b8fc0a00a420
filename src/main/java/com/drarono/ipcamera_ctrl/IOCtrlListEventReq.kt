/*
 * Converts an event list request to and from a 20-byte little-endian buffer. Four UInt fields
 * (cameraID, event type value, timeFrom and timeTo) sit at offsets 0, 4, 8 and 12, a one-byte
 * status sits at 16, and three zero bytes at 17 to 19 bring the total to 20.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUByte8
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlListEventReq(
    val cameraID: UInt,
    val event: IOCtrlEventType,
    val timeFrom: UInt,
    val timeTo: UInt,
    val status: UByte
) {
    private val reserved = ByteArray(3){0}

    val size: Int
        get() { // 字段总大小 cameraID + event + timeFrom + timeTo + status + reserved
            // 4 x 4 + 1 + 3 = 20; this constant must change together with the offsets in
            // toByteArray and fromByteArray.
            return 20 // 4 bytes for each UInt, 1 byte for status and 3 reserved bytes
        }

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size)

        // 按顺序写入各字段
        byteArray.writeUInt32LE(cameraID, 0)         // 写入 cameraID
        byteArray.writeUInt32LE(event.value, 4)      // 写入 event
        byteArray.writeUInt32LE(timeFrom, 8)         // 写入 timeFrom
        byteArray.writeUInt32LE(timeTo, 12)          // 写入 timeTo
        byteArray.writeUByte8(status, 16)            // 写入 status
        reserved.copyInto(byteArray,17)

        return byteArray
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlListEventReq {
            val cameraID = byteArray.toUInt32LE(0)
            val event = byteArray.toUInt32LE(4)
            val timeFrom = byteArray.toUInt32LE(8)
            val timeTo = byteArray.toUInt32LE(12)
            val status = byteArray.toUByte8(16)
            return IOCtrlListEventReq(cameraID, IOCtrlEventType.fromUInt(event), timeFrom, timeTo, status)
        }
    }
}
