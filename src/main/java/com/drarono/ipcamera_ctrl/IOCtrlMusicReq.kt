/*
 * Serializes a fixed-size little-endian music control request. It holds the command and id, a
 * 512-byte url field and a 128-byte name field, then play mode, seek, playlist id and four zero
 * bytes.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.writeInt32LE

data class IOCtrlMusicReq(
    val command: MusicCtrl,
    val id: Int = 0,
    val url: String = "",
    val name: String = "",
    val playMode: MusicPlayMode = MusicPlayMode.LDT_MUSIC_PLAY_MODE_INVALID,
    val seek: Int = 0,
    val playlistId: MusicPlaylist = MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD
) {
    private val reserved = ByteArray(4)
    private val urlSize = 512
    private val nameSize = 128

    /**
     * 4 + 4 + 512 + 128 + 4 * 4 = 664 bytes, whatever the text lengths.
     */
    val size
        get() = 4 + 4 + urlSize + nameSize + 4 + 4 + 4 + 4

    fun toByteArray(): ByteArray {
        val buffer = ByteArray(size)

        buffer.writeInt32LE(command.value, 0)
        buffer.writeInt32LE(id, 4)
        // clear url space
        buffer.fill(0, 8, 8 + urlSize)
        // Text longer than its field is cut at the field's end: url at 512 bytes, name at 128.
        url.encodeToByteArray().copyOf(urlSize).copyInto(buffer, 8)
        // clear name space
        buffer.fill(0, 8 + urlSize, 8 + urlSize + nameSize)
        name.encodeToByteArray().copyOf(nameSize).copyInto(buffer, 8 + urlSize)
        // Fields after the text start at 8 + 512 + 128 = 648: play mode at 648, seek at 652,
        // playlist at 656, reserved bytes at 660–663.
        buffer.writeInt32LE(playMode.value, 8 + urlSize + nameSize)
        buffer.writeInt32LE(seek, 8 + urlSize + nameSize + 4)
        buffer.writeInt32LE(playlistId.value, 8 + urlSize + nameSize + 8)
        reserved.copyInto(buffer, 8 + urlSize + nameSize + 12)

        return buffer
    }
}
