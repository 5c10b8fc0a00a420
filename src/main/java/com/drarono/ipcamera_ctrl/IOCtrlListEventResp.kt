/*
 * Encodes and decodes a little-endian message made of a 12-byte header followed by IOCtrlEvent
 * records packed back to back. The header holds the camera ID, total, package index, end flag and
 * record count. toByteArray sizes its buffer from the event list and writes each record through
 * IOCtrlEvent.toByteArray. fromByteArray reverses this by decoding slices of IOCtrlEvent.getSize()
 * bytes with IOCtrlEvent.fromByteArray.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.toUShort16LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUByte8
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.convert_extend.writeUShort16LE

data class IOCtrlListEventResp(
    val cameraID: UInt,
    val total: Int,
    val pkgIndex: UShort,
    val pkgEnd: UByte,
    val count: UByte,
    val event: ArrayList<IOCtrlEvent>
) {
    private val reserved = ByteArray(3)
    /**
     * The length is the 12-byte header plus one record slot per event in the list; the count field
     * plays no part, so it can disagree with what is written.
     */
    private val size
        get() = (event.size * IOCtrlEvent.getSize()) + 12

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size)
        byteArray.writeUInt32LE(cameraID, 0)
        byteArray.writeInt32LE(total, 4)
        byteArray.writeUShort16LE(pkgIndex, 8)
        byteArray.writeUByte8(pkgEnd, 10)
        byteArray.writeUByte8(count, 11)

        var offset = 12
        // Records follow the header in list order, record i starting at 12 + i *
        // IOCtrlEvent.getSize().
        event.forEach {
            it.toByteArray().copyInto(byteArray, offset)
            offset += IOCtrlEvent.getSize()
        }

        return byteArray
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlListEventResp {
            val cameraID = byteArray.toUInt32LE(0)
            val total = byteArray.toInt32LE(4)
            val pkgIndex = byteArray.toUShort16LE(8)
            val pkgEnd = byteArray.toUByte8(10)
            val count = byteArray.toUByte8(11)
            val event = arrayListOf<IOCtrlEvent>()

            var offset = 12
            // Only whole records that fit after the header are counted; for example, room for 2.5
            // records gives 2, and the result is never negative.
            val available = ((byteArray.size - offset) / IOCtrlEvent.getSize()).coerceAtLeast(0)
            // Reads the smaller of the declared count and the records that fit, so count 5 with
            // room for 2 yields two events while count stays 5 in the result.
            repeat(minOf(count.toInt(), available)) {
                val recordByteArray = byteArray.copyOfRange(offset, offset + IOCtrlEvent.getSize())
                val record = IOCtrlEvent.fromByteArray(recordByteArray)
                event.add(record)
                offset += IOCtrlEvent.getSize()
            }

            return IOCtrlListEventResp(
                cameraID,
                total,
                pkgIndex,
                pkgEnd,
                count,
                event
            )
        }
    }
}
