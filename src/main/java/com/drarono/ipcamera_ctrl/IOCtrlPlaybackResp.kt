/*
 * Encodes and decodes a playback status response as a fixed 40-byte little-endian record holding
 * command, result, timing, status, codec codes and video dimensions. fromByteArray advances a
 * running offset field by field and maps the command, status and codec codes through their
 * converters. toByteArray writes the same fields in the same order into a zeroed array of the
 * companion's size, so the two methods must keep that order and those widths in step.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeUInt32LE
import com.drarono.lindtunnel.LindTunnel

data class IOCtrlPlaybackResp(
    val command: PlaybackCtrl,
    val result: Int,
    val duration: Int,
    val position: Int,
    val status: PlaybackStatus,
    val aCodec: LindTunnel.CodecFormat,
    val vCodec: LindTunnel.CodecFormat,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0
) {
    companion object {
        /**
         * Five signed ints (command to status), four more (both codecs, width and height) and 4
         * reserved bytes: 20 + 16 + 4 = 40.
         */
        private const val dataSize = 4 * 5 + 4 * 4 + 4

        /**
         * Field offsets: status at 16, aCodec at 20, vCodec at 24, videoWidth at 28 and
         * videoHeight at 32. The reserved word at 36 is never read.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlPlaybackResp {
            var offset = 0

            // 解析 command
            val command = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 result
            val result = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 duration
            val duration = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 position
            val position = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 status
            val status = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 aCodec
            val aCodecValue = toUInt32LE(byteArray, offset)
            offset += 4

            // 解析 vCodec
            val vCodecValue = toUInt32LE(byteArray, offset)
            offset += 4

            // 解析 videoWidth
            val videoWidth = toInt32LE(byteArray, offset)
            offset += 4

            // 解析 videoHeight
            val videoHeight = toInt32LE(byteArray, offset)

            // 构造 IOCtrlPlaybackResp 对象
            return IOCtrlPlaybackResp(
                command = PlaybackCtrl.fromInt(command),
                result = result,
                duration = duration,
                position = position,
                status = PlaybackStatus.fromInt(status),
                aCodec = LindTunnel.CodecFormat.fromUInt(aCodecValue),
                vCodec = LindTunnel.CodecFormat.fromUInt(vCodecValue),
                videoWidth = videoWidth,
                videoHeight = videoHeight
            )
        }

        val size: Int
            get() = dataSize
    }

    /**
     * It sits in the body, so it is kept out of the data-class equals, copy and toString. It is
     * always zero and pads bytes 36 to 39.
     */
    private val reserved = ByteArray(4)

    fun toByteArray(): ByteArray {
        var offset = 0

        // The fresh array is zero-filled, and each write below uses the same offsets that
        // fromByteArray reads from.
        return ByteArray(size).apply {
            // 写入 command
            writeInt32LE(this, command.value, offset)
            offset += 4

            // 写入 result
            writeInt32LE(this, result, offset)
            offset += 4

            // 写入 duration
            writeInt32LE(this, duration, offset)
            offset += 4

            // 写入 position
            writeInt32LE(this, position, offset)
            offset += 4

            // 写入 status
            writeInt32LE(this, status.value, offset)
            offset += 4

            // 写入 aCodec
            writeUInt32LE(this, aCodec.value, offset)
            offset += 4

            // 写入 vCodec
            writeUInt32LE(this, vCodec.value, offset)
            offset += 4

            // 写入 videoWidth
            writeInt32LE(this, videoWidth, offset)
            offset += 4

            // 写入 videoHeight
            writeInt32LE(this, videoHeight, offset)
            offset += 4

            // 写入 reserved
            reserved.copyInto(this, offset)
            offset += 4
        }
    }
}
