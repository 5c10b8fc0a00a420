/*
 * Converts one music-control response to and from a fixed 168-byte little-endian record.
 * fromByteArray moves a running offset through the fields in wire order and maps the raw codes to
 * enums. toByteArray writes the same fields in the same order into a fresh array of the
 * companion's size. Both methods must keep the same field order and widths.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toInt32LE
import com.drarono.convert_extend.writeInt32LE

data class IOCtrlMusicResp(
    val command: MusicCtrl,
    val result: Int,
    val duration: Int,
    val position: Int,
    val status: MusicStatus,
    val name: String,
    val playMode: MusicPlayMode,  // 播放模式
    val id: Int,      // 歌曲ID
    val sort: Int,    // 排序
    val favorite: Int,// 是否收藏
) {
    companion object {
        private const val nameSize = 128
        /**
         * Five 4-byte ints before the name, the 128-byte name slot, four ints after it and 4
         * reserved bytes: 20 + 128 + 16 + 4 = 168.
         */
        private const val dataSize = 4 * 5 + nameSize + 4 * 4 + 4

        /**
         * Reads only the first 164 bytes and skips the trailing reserved word; the name read
         * throws if the array is shorter than 148 bytes (offset 20 + 128).
         */
        fun fromByteArray(byteArray: ByteArray): IOCtrlMusicResp {
            var offset = 0

            // 读取 4 字节的各字段
            val command = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val result = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val duration = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val position = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val status = toInt32LE(byteArray, offset)
                .also { offset += 4 }

            // 读取 name 字段（128 字节），到第一个零字节为止
            val name = byteArray.copyOfRange(
                offset,
                offset + nameSize
            ).decodeToString().substringBefore('\u0000')
            // The slot is decoded as UTF-8, and a name that fills all 128 bytes with no zero byte
            // is kept whole. The offset moves by the full slot width, from 20 to 148, however
            // short the name is.
            offset += nameSize

            // 读取其后各整型字段
            val playMode = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val id = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val sort = toInt32LE(byteArray, offset)
                .also { offset += 4 }
            val favorite = toInt32LE(byteArray, offset)
                .also { offset += 4 }

            // reserved 字段（4 字节）在此不使用

            return IOCtrlMusicResp(
                command = MusicCtrl.fromInt(command),
                result = result,
                duration = duration,
                position = position,
                status = MusicStatus.fromInt(status),
                name = name,
                playMode = MusicPlayMode.fromInt(playMode),
                id = id,
                sort = sort,
                favorite = favorite
            )
        }

        val size: Int
            get() = dataSize
    }

    /**
     * Because it is declared in the body, it is left out of the generated equals, hashCode, copy
     * and toString. It stays zero and fills bytes 164 to 167 on write.
     */
    private val reserved = ByteArray(4)

    fun toByteArray(): ByteArray {
        var offset = 0

        // ByteArray(size) starts all zero, so every byte not written below, including the name
        // padding, is zero.
        return ByteArray(size).apply {
            // 写入 4 字节各字段
            writeInt32LE(this, command.value, offset)
            offset += 4

            writeInt32LE(this, result, offset)
            offset += 4

            writeInt32LE(this, duration, offset)
            offset += 4

            writeInt32LE(this, position, offset)
            offset += 4

            writeInt32LE(this, status.value, offset)
            offset += 4

            // 写入 name 字段，占用 128 字节（零填充）
            fill(0, offset, offset + nameSize)
            // Encoded bytes are copied from the start of the slot, cut at its width, and the offset
            // then advances by the fixed slot width regardless of the name's length.
            name.encodeToByteArray().copyOf(nameSize).copyInto(this, offset)
            offset += nameSize

            // playMode lands at byte 148, directly after the name slot, which matches where
            // fromByteArray reads it.
            writeInt32LE(this, playMode.value, offset)
            offset += 4

            writeInt32LE(this, id, offset)
            offset += 4

            writeInt32LE(this, sort, offset)
            offset += 4

            writeInt32LE(this, favorite, offset)
            offset += 4

            // 最后写入 reserved（4 字节）
            reserved.copyInto(this, offset)
            offset += 4
        }
    }
}
