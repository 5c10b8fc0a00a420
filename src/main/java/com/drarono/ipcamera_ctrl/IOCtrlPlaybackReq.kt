/*
 * Packs and unpacks a playback request as a fixed 536-byte little-endian record: command, seek, an
 * 8-byte pts, event type, event timestamp and a 512-byte URL slot. fromByteArray and toByteArray
 * step a running offset through the same field order and widths, so a change to one needs the same
 * change in the other. The defaults let a caller build a request from a command alone.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.toULong64LE
import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeInt32LE
import com.drarono.convert_extend.writeULong64LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlPlaybackReq(
    val command: PlaybackCtrl,
    val seek: UInt = 0u,         // 默认 0
    val pts: ULong = 0u,
    val eventType: IOCtrlEventType = IOCtrlEventType.LDT_EVENT_ALL,
    val eventTs: UInt = 0u,      // 事件时间戳，默认0
    val url: String = ""         // 播放 URL
) {
    companion object {
        private const val urlSize = 512

        /**
         * The URL read needs at least 536 bytes, or copyOfRange throws. An all-zero slot, which is
         * what the default empty url writes, decodes back to an empty string.
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlPlaybackReq {
            var offset = 0

            // 读取 command
            val command = toInt32LE(byteArray, offset)
            offset += 4

            // 读取 seek
            val seek = toUInt32LE(byteArray, offset)
            offset += 4

            // 读取 pts
            val pts = toULong64LE(byteArray, offset)
            // pts is the only 8-byte field, so eventType starts at byte 16 and eventTs at byte 20.
            offset += 8

            // 读取 eventType 并直接转换为 IOCtrlEventType 枚举
            val eventTypeValue = toUInt32LE(byteArray, offset)
            val eventType = IOCtrlEventType.fromUInt(eventTypeValue)
            offset += 4

            // 读取 eventTs
            val eventTs = toUInt32LE(byteArray, offset)
            offset += 4

            // 读取 url, 到第一个零字节为止
            val url = byteArray.copyOfRange(offset, offset + urlSize)
                .decodeToString().substringBefore('\u0000')

            return IOCtrlPlaybackReq(
                command = PlaybackCtrl.fromInt(command),
                seek = seek,
                pts = pts,
                eventType = eventType,
                eventTs = eventTs,
                url = url
            )
        }
    }

    /**
     * This is an instance property, unlike the companion size on the response types. 4 * 4 covers
     * command, seek, eventType and eventTs, and 8 is pts, giving 16 + 8 + 512 = 536.
     */
    val size: Int = 4 * 4 + 8 * 1 + urlSize

    fun toByteArray(): ByteArray {
        var offset = 0
        return ByteArray(size).apply {
            // 写入 command
            writeInt32LE(this, command.value, offset)
            offset += 4

            // 写入 seek
            writeUInt32LE(this, seek, offset)
            offset += 4

            // 写入 pts
            writeULong64LE(this, pts, offset)
            offset += 8

            // 写入 eventType（取枚举对应的整型值）
            writeUInt32LE(this, eventType.value, offset)
            offset += 4

            // 写入 eventTs
            writeUInt32LE(this, eventTs, offset)
            offset += 4

            // 写入 url（超出512字节截断, 剩余空间保持为零）
            val urlBytes = url.encodeToByteArray().copyOf(urlSize)
            urlBytes.copyInto(this, offset)
            offset += urlSize
        }
    }
}
