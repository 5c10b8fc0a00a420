/*
 * Carries a list of disk entries as a one-byte count followed by that many 52-byte IOCtrlDiskInfo
 * records, packed back to back. fromByteArray walks the records using the count. toByteArray
 * writes the stored count and sizes its buffer from the list length.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.writeUByte8

data class IOCtrlDiskInfoResp private constructor(
    val count: UByte,
    val disk: ArrayList<IOCtrlDiskInfo>
) {

    private val nameSize = 32

    /**
     * Example: two disks give 2 * 52 + 1 = 105 bytes.
     */
    private val size : Int get() {
        return disk.size*IOCtrlDiskInfo.size + UByte.SIZE_BYTES
    }

    fun toByteArray(): ByteArray {
        val buffer = ByteArray(size)
        var index = 0
        // count is written as stored, not taken from disk.size. The private constructor means only
        // fromByteArray sets it, and always to the number of entries parsed.
        count.writeUByte8(buffer, index)
        index += UByte.SIZE_BYTES

        disk.forEach {
            val byte = it.toByteArray()
            byte.copyInto(buffer, index)
            index += IOCtrlDiskInfo.size
        }
        return buffer
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlDiskInfoResp {
            var index = 0
            val count = byteArray.toUByte8(index)
            index += UByte.SIZE_BYTES

            val arrayList = arrayListOf<IOCtrlDiskInfo>()
            // A UByte allows 0 to 255 entries; a count of zero yields an empty list.
            val intCount = count.toInt()
            for (data in 0 until intCount) {
                // Each entry is sliced to its own range, starting at 1 + i * 52, so IOCtrlDiskInfo
                // always parses from offset 0 of its slice.
                val diskInfo = IOCtrlDiskInfo.fromByteArray(
                    byteArray.copyOfRange(index, index+IOCtrlDiskInfo.size)
                )
                arrayList.add(diskInfo)
                index += IOCtrlDiskInfo.size
            }

            return IOCtrlDiskInfoResp(
                count = count,
                disk = arrayList
            )
        }
    }
}
