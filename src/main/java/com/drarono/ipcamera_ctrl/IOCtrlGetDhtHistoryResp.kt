/*
 * Converts a history page of DHT readings to and from bytes. The layout is an 8-byte header of
 * total, index, endFlag, count and reason, followed by packed 12-byte IOCtrlGetCurDhtResp records.
 * Decoding uses the header count to decide how many records to read, while encoding writes one
 * record for each element of data.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUByte8
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUByte8
import com.drarono.convert_extend.writeUInt32LE
import java.util.ArrayList

data class IOCtrlGetDhtHistoryResp(
    val total: UInt,
    val index: UByte,
    val endFlag: UByte,
    val count: UByte,
    val reason: UByte,
    val data: ArrayList<IOCtrlGetCurDhtResp>,
) {
    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetDhtHistoryResp {
            var offset = 0;
            val total = byteArray.toUInt32LE(0)
            offset += 4;
            val index = byteArray.toUByte8(offset);
            offset++;
            val endFlag = byteArray.toUByte8(offset);
            offset++;
            val count = byteArray.toUByte8(offset);
            offset++;
            val reason = byteArray.toUByte8(offset);
            offset++;

            val data = arrayListOf<IOCtrlGetCurDhtResp>()
            // Each pass slices the next record out of byteArray. With count 3 the records sit at
            // bytes 8–19, 20–31 and 32–43, and copyOfRange throws if the array is shorter than
            // that.
            for (index in 0 until count.toInt()) {
                val bytes =
                    byteArray.copyOfRange(offset, offset + IOCtrlGetCurDhtResp.getSize());
                data.add(IOCtrlGetCurDhtResp.fromByteArray(bytes));
                offset += IOCtrlGetCurDhtResp.getSize();
            }
            return IOCtrlGetDhtHistoryResp(
                total,
                index,
                endFlag,
                count,
                reason,
                data
            )
        }
    }

    /**
     * The 8 header bytes plus 12 for each element of data, so two readings give 32 bytes.
     */
    private val size: Int get() = 4 + 1 + 1 + 1 + 1 + data.size * IOCtrlGetCurDhtResp.getSize()

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(size)
        byteArray.writeUInt32LE(total, 0)
        byteArray.writeUByte8(index, 4)
        byteArray.writeUByte8(endFlag, 5)
        byteArray.writeUByte8(count, 6)
        byteArray.writeUByte8(reason, 7)

        var offset = 8;
        data.forEach {
            val bytes = it.toByteArray();
            bytes.copyInto(byteArray, offset);
            offset += IOCtrlGetCurDhtResp.getSize();
        }
        return byteArray
    }

}
