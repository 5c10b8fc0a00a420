/*
 * Encodes a favorites list as little-endian Ints: the playlist value, then the count, then each id
 * in order. It has no decoder.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.writeInt32LE
import java.util.ArrayList

data class IOCtrlSetFavoriteReq(
    val playlistId: MusicPlaylist,
    val count: Int,
    val ids: ArrayList<Int>,
) {
    /**
     * Eight header bytes plus four per id, so a count of 3 gives 20 bytes.
     */
    val size get() = count * 4 + 8

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)

        data.writeInt32LE(playlistId.value, 0)
        data.writeInt32LE(count, 4)

        var index: Int = 8
        ids.forEach {
            data.writeInt32LE(it, index)
            index += 4
        }
        return data
    }
}
