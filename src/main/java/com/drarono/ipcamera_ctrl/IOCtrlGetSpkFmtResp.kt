/*
 * Converts a speaker audio format response to and from a 20-byte little-endian buffer of five
 * 4-byte slots: codec, sample rate, bits and channels at offsets 0, 4, 8 and 12, then reserved at
 * 16. Parsing maps each raw number through its type's fromUInt or fromInt, and serialization
 * writes each type's value back.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.lindtunnel.LindTunnel

data class IOCtrlGetSpkFmtResp(
    val codec: LindTunnel.CodecFormat,
    val sampleRate: AudioSampleRate,
    val bits: AudioBits,
    val channels: AudioChannel
) {
    /**
     * Holds four zero bytes, since ByteArray starts zero-filled; it is not part of equals or
     * hashCode.
     */
    private val reserved = ByteArray(4)

    companion object {
        private const val dataSize = 20 // 4 * 5

        // Reads only the first 16 bytes and skips the reserved slot.
        fun fromByteArray(byteArray: ByteArray): IOCtrlGetSpkFmtResp {
            val codecRaw = byteArray.toUInt32LE(0)
            val sampleRateRaw = byteArray.toUInt32LE(4)
            val bitsRaw = byteArray.toUInt32LE(8)
            val channelsRaw = byteArray.toUInt32LE(12)

            return IOCtrlGetSpkFmtResp(
                codec = LindTunnel.CodecFormat.fromUInt(codecRaw),
                sampleRate = AudioSampleRate.fromInt(sampleRateRaw),
                bits = AudioBits.fromInt(bitsRaw),
                channels = AudioChannel.fromInt(channelsRaw)
            )
        }

        fun getSize(): Int = dataSize
    }

    fun toByteArray(): ByteArray {
        val byteArray = ByteArray(dataSize)
        byteArray.writeUInt32LE(codec.value, 0)
        byteArray.writeUInt32LE(sampleRate.value, 4)
        byteArray.writeUInt32LE(bits.value, 8)
        byteArray.writeUInt32LE(channels.value, 12)
        reserved.copyInto(byteArray, 16)
        return byteArray
    }
}
