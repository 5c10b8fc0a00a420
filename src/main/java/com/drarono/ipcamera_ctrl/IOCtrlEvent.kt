/*
 * Converts a fixed 12-byte event record to and from an IOCtrlEvent. fromByteArray reads each field
 * at a fixed offset and maps the raw type number to an enum entry, and toByteArray writes the same
 * offsets back. The two round-trip for any type number that has its own enum entry.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toByte8
import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.toUShort16LE
import com.drarono.convert_extend.writeByte8
import com.drarono.convert_extend.writeUByte8
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.convert_extend.writeUShort16LE

data class IOCtrlEvent(
    val type: IOCtrlEventType,
    val timestamp: UInt,
    val status: UByte,
    val reserved: Byte,
    val duration: UShort
) {
    companion object {
        private const val dataSize = 12;

        fun getSize(): Int {
            return dataSize;
        }

        /**
         * Reads type from bytes 0–3, timestamp from 4–7, status from 8, reserved from 9 and
         * duration from 10–11. A type number with no matching enum entry makes fromUInt throw.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlEvent {
            val type = byteArray.toUInt32LE(0);
            val timestamp = byteArray.toUInt32LE(4)

            val status = byteArray.toUByte8(8);
            val reserved = byteArray.toByte8(9);
            val duration = byteArray.toUShort16LE(10);
            return IOCtrlEvent(
                IOCtrlEventType.fromUInt(type),
                timestamp,
                status,
                reserved,
                duration
            )
        }
    }

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(dataSize);
        byteArray.writeUInt32LE(type.value, 0)
        byteArray.writeUInt32LE(timestamp, 4)
        byteArray.writeUByte8(status, 8)
        byteArray.writeByte8(reserved, 9)
        byteArray.writeUShort16LE(duration, 10);
        return byteArray;
    }
}
