package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.writeInt32LE

/**
 * 设置播放列表
 */
data class IOCtrlSetPlaylistReq(
    val playlistId: MusicPlaylist,
    val favorite: Int,
    val count: Int = 0,
    val ids: ArrayList<Int> = arrayListOf()
) {
    fun getSize(): Int {
        // Three 4-byte little-endian header fields (playlist, favorite, count), then one 4-byte
        // slot per id. For example, 3 ids give 12 + 12 = 24 bytes.
        return 12 + 4 * ids.size
    }
    
    /**
     * 发送到音箱
     */
    fun toByteArray(): ByteArray {
        // 创建ByteArray
        val byteArray = ByteArray(getSize())
        
        // 写入参数到ByteArray
        byteArray.writeInt32LE(playlistId.value, 0)
        byteArray.writeInt32LE(favorite, 4)
        byteArray.writeInt32LE(ids.size, 8)
        // Each id goes at offset 12 + 4*i, directly after the header, in list order.
        for (i in ids.indices) {
            byteArray.writeInt32LE(ids[i], 12 + 4 * i)
        }
        return byteArray
    }
}
