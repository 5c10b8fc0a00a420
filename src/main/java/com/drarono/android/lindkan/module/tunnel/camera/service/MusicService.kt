/*
 * Sends music requests to a device over LindTunnel and turns its replies into plain maps and
 * booleans for Flutter, and passes device-pushed music events on to Flutter through the method
 * channel. Every request method first checks the connection status mirrored from the shared flow,
 * then calls sendIOCtrl followed by waitResponse for the matching response command, using the
 * session and group ids from that status. A failed send, a failed wait or a negative result code
 * makes the method return null or false. Device-initiated events come in through onReceiveIOCtrl,
 * which works only because init registers this service for the music event command.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.FileType
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlListSdCardReq
import com.drarono.ipcamera_ctrl.IOCtrlListSdCardResp
import com.drarono.ipcamera_ctrl.IOCtrlMusicReq
import com.drarono.ipcamera_ctrl.IOCtrlMusicResp
import com.drarono.ipcamera_ctrl.IOCtrlResponse
import com.drarono.ipcamera_ctrl.IOCtrlSetFavoriteReq
import com.drarono.ipcamera_ctrl.IOCtrlSetPlaylistReq
import com.drarono.ipcamera_ctrl.MusicCtrl
import com.drarono.ipcamera_ctrl.MusicPlayMode
import com.drarono.ipcamera_ctrl.MusicPlaylist
import com.drarono.ipcamera_ctrl.MusicStatus
import com.drarono.lindtunnel.LindTunnel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicService(
    viewModelScope: CoroutineScope,
    private val methodChannel: MethodChannel,
    connectionStatus: MutableStateFlow<ConnectionStatus>,
    registerIOCmd: (IOCtrlCmd, BaseService) -> Unit,
) : BaseService() {
    /**
     * Starts with -1 ids and disconnected, so every request method returns null or false until the
     * flow delivers its first status.
     */
    private var connectionStatus = ConnectionStatus(-1, -1, false)
    /**
     * Registers this service for pushed music events, then copies each status the flow emits into
     * the field, so later requests use the latest sid and gid.
     */
    init {
        registerIOCmd(IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_EVENT, this)
        viewModelScope.launch {
            launch {
                connectionStatus.collect {
                    this@MusicService.connectionStatus = it
                }
            }
        }
    }

    /**
     * Returns null when disconnected or when any send or wait fails, even after some packets have
     * arrived; otherwise returns entries gathered from every packet up to the one marked last.
     */
    suspend fun getMusicList(): List<Map<String, Any>>? {
        if (!connectionStatus.isConnected) return null
        val mediaList = mutableListOf<Map<String, Any>>()
        val req = IOCtrlListSdCardReq(
            FileType.LDT_FILE_TYPE_AUDIO,
            favorite = 0,
            path = "/"
        )
        // The computed request size is passed with the bytes so the tunnel sends exactly that
        // many.
        val reqSize = req.size
        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_LIST_SDCARD_REQ.value,
                req.toByteArray(),
                reqSize
            ) < 0
        ) return null
        // Each packet can be up to LDT_PKG_MAX_SIZE bytes, and len tells waitResponse the capacity
        // of the buffer.
        var respData = ByteArray(LindTunnel.LDT_PKG_MAX_SIZE)
        var len = intArrayOf(respData.size)
        // Responses arrive in packets until one is flagged as the last
        while (true) {
            if (LindTunnel.waitResponse(
                    connectionStatus.sid,
                    connectionStatus.gid,
                    IOCtrlCmd.LDT_IOCTRL_IPC_LIST_SDCARD_RESP.value,
                    respData,
                    len
                ) < 0
            ) return null
            val resp = IOCtrlListSdCardResp.fromByteArray(respData)
            // Only the first count entries of mediaList are read. For example, packets with counts
            // 3 and then 2, the second marked last, give 5 maps.
            val count = resp.count.toInt()
            for (index in 0 until count) {
                val item = resp.mediaList[index]
                mediaList.add(
                    mapOf(
                        "id" to item.id,
                        "duration" to item.duration,
                        "isFavorite" to (item.favorite.toInt() != 0),
                        "isOnFocus" to (item.focus.toInt() != 0),
                        "name" to item.name,
                    )
                )
            }
            // Returns a read-only copy of the accumulated entries.
            if (resp.pkgLast.toInt() != 0) return mediaList.toList()
            // A new buffer and a new len array before the next wait, so the next packet is read
            // with the full capacity again.
            respData = ByteArray(LindTunnel.LDT_PKG_MAX_SIZE)
            len = intArrayOf(respData.size)
        }
    }

    /**
     * Returns null when disconnected, when send or wait fails, or when the device reports a
     * negative result.
     */
    suspend fun getMusicStatus(): Map<String, Any>? {
        if (!connectionStatus.isConnected) return null
        val req = IOCtrlMusicReq(MusicCtrl.LDT_MUSIC_CTRL_GET_STATUS)
        val reqSize = req.size
        var respData = ByteArray(IOCtrlMusicResp.size)
        var len = intArrayOf(respData.size)
        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_CONTROL_REQ.value,
                req.toByteArray(),
                reqSize
            ) < 0
        ) return null
        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_CONTROL_RESP.value,
                respData,
                len
            ) < 0
        ) return null
        val resp = IOCtrlMusicResp.fromByteArray(respData)
        if (resp.result < 0) return null
        // isPlaying is true only for the START status, so a paused or stopped player reports
        // false. playMode is sent as its raw int value.
        return mapOf(
            "isShowFavorite" to resp.favorite,
            "duration" to resp.duration,
            "position" to resp.position,
            "isPlaying" to (resp.status == MusicStatus.LDT_MUSIC_STATUS_START),
            "playMode" to resp.playMode.value,
            "id" to resp.id,
        )
    }

    /**
     * Shared by the five playback commands. It does not check the connection, so callers must do
     * that first. It returns true only if the send succeeds, the wait succeeds and the reply's
     * result is not negative.
     */
    private suspend fun commonMusicCode(req: IOCtrlMusicReq): Boolean {
        val reqSize = req.size
        var respData = ByteArray(IOCtrlMusicResp.size)
        var len = intArrayOf(respData.size)
        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_CONTROL_REQ.value,
                req.toByteArray(),
                reqSize
            ) < 0
        ) return false
        val ret = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_CONTROL_RESP.value,
            respData,
            len
        )
        if ((ret < 0) or (IOCtrlMusicResp.fromByteArray(respData).result < 0)) return false
        return true
    }

    /**
     * Each playback command below returns false without sending anything when disconnected;
     * otherwise it returns the result of commonMusicCode.
     */
    suspend fun startMusic(id: Int) = if (connectionStatus.isConnected) {
        val req = IOCtrlMusicReq(command = MusicCtrl.LDT_MUSIC_CTRL_START, id = id)
        commonMusicCode(req)
    } else false

    suspend fun stopMusic() = if (connectionStatus.isConnected) {
        val req = IOCtrlMusicReq(command = MusicCtrl.LDT_MUSIC_CTRL_STOP)
        commonMusicCode(req)
    } else false

    suspend fun resumeMusic() = if (connectionStatus.isConnected) {
        val req = IOCtrlMusicReq(command = MusicCtrl.LDT_MUSIC_CTRL_RESUME)
        commonMusicCode(req)
    } else false

    suspend fun pauseMusic() = if (connectionStatus.isConnected) {
        val req = IOCtrlMusicReq(command = MusicCtrl.LDT_MUSIC_CTRL_PAUSE)
        commonMusicCode(req)
    } else false

    suspend fun setMusicPlayMode(playMode: Int) = if (connectionStatus.isConnected) {
        // The int from Flutter is converted with MusicPlayMode.fromInt before it goes into the
        // request.
        val req = IOCtrlMusicReq(command = MusicCtrl.LDT_MUSIC_CTRL_SET_PLAY_MODE, playMode = MusicPlayMode.fromInt(playMode))
        commonMusicCode(req)
    } else false

    /**
     * Sends the ids as the favorites of the external SD card playlist, with count equal to the
     * list size. The device answers with a generic IOCtrlResponse, and a negative result gives
     * false.
     */
    suspend fun setFavoriteMusic(ids: ArrayList<Int>): Boolean {
        if (!connectionStatus.isConnected) return false
        val req = IOCtrlSetFavoriteReq(
            playlistId = MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD,
            count = ids.size,
            ids = ids
        )
        val reqSize = req.size
        var respData = ByteArray(IOCtrlResponse.size)
        var len = intArrayOf(respData.size)
        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_SET_FAVORITE_REQ.value,
                req.toByteArray(),
                reqSize
            ) < 0
        ) return false
        val ret = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_SET_FAVORITE_RESP.value,
            respData,
            len
        )
        if ((ret < 0) or (IOCtrlResponse.fromByteArray(respData).result < 0)) return false
        return true
    }

    /**
     * Sends the ids as the SD card playlist, passing favorite through unchanged. Success and
     * failure are judged the same way as in setFavoriteMusic.
     */
    suspend fun setMusicPlayList(ids: ArrayList<Int>, favorite: Int): Boolean {
        if (!connectionStatus.isConnected) return false
        val req = IOCtrlSetPlaylistReq(
            playlistId = MusicPlaylist.LDT_MUSIC_PLAYLIST_EXT_SDCARD,
            favorite = favorite,
            count = ids.size,
            ids = ids
        )
        // This request type reports its size through getSize() rather than a size property.
        val reqSize = req.getSize()
        var respData = ByteArray(IOCtrlResponse.size)
        var len = intArrayOf(respData.size)
        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_SET_PLAYLIST_REQ.value,
                req.toByteArray(),
                reqSize
            ) < 0
        ) return false
        val ret = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_SET_PLAYLIST_RESP.value,
            respData,
            len
        )
        if ((ret < 0) or (IOCtrlResponse.fromByteArray(respData).result < 0)) return false
        return true
    }

    /**
     * Handles only the music event command; any other command is ignored.
     */
    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        when (cmd) {
            IOCtrlCmd.LDT_IOCTRL_IPC_MUSIC_EVENT -> {
                val resp = IOCtrlMusicResp.fromByteArray(data)
                when (resp.command) {
                    MusicCtrl.LDT_MUSIC_CTRL_POSITION -> {
                        // The method channel is called on the main thread, because Flutter
                        // requires platform channel calls to run there.
                        withContext(Dispatchers.Main) {
                            // Sends Flutter the playback progress of track id as duration and
                            // position.
                            methodChannel.invokeMethod(
                                "musicPosition",
                                mapOf(
                                    "duration" to resp.duration,
                                    "position" to resp.position,
                                    "id" to resp.id
                                )
                            )
                        }
                    }

                    // End of track is sent to Flutter with no arguments.
                    MusicCtrl.LDT_MUSIC_CTRL_EOF -> {
                        withContext(Dispatchers.Main) {
                            methodChannel.invokeMethod("musicEof", null)
                        }
                    }

                    else -> {
                        println("@@ command = ${resp.command}")
                    }
                }
            }

            else -> {}
        }
    }

}
