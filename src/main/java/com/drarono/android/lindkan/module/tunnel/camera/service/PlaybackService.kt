/*
 * Drives playback of events recorded on a camera over LindTunnel. It lists a day's events, opens
 * and starts one, pauses, resumes and stops it, pulls audio and video frames, and paces the stream
 * by presentation timestamps. Requests go out through sendIOCtrl on the mirrored sid/gid, and most
 * then block in waitResponse for the matching RESP command. startPlayback must succeed before
 * vCodec or aCodec is read, because only setDataSource assigns them. End of file arrives
 * separately as a PLAYBACK_EVENT, which onReceiveIOCtrl turns into isEof.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlEventType
import com.drarono.ipcamera_ctrl.IOCtrlListEventReq
import com.drarono.ipcamera_ctrl.IOCtrlListEventResp
import com.drarono.ipcamera_ctrl.IOCtrlPlaybackReq
import com.drarono.ipcamera_ctrl.IOCtrlPlaybackResp
import com.drarono.ipcamera_ctrl.PlaybackCtrl
import com.drarono.lindtunnel.LindTunnel
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackService(
    viewModelScope: CoroutineScope,
    private val methodChannel: MethodChannel,
    connectionStatus: MutableStateFlow<ConnectionStatus>,
    registerIOCmd: (IOCtrlCmd, BaseService) -> Unit
) : BaseService() {
    /**
     * Placeholder with ids of -1 and not connected, kept until the collector below delivers the
     * first status; only the receive methods check isConnected, the others send with whatever ids
     * are current.
     */
    private var connectionStatus: ConnectionStatus = ConnectionStatus(-1, -1, false)

    init {
        // Hands this service to registerIOCmd for the playback event command, which is the one
        // command onReceiveIOCtrl handles.
        registerIOCmd(IOCtrlCmd.LDT_IOCTRL_IPC_PLAYBACK_EVENT, this)

        // The collector runs as long as viewModelScope does and overwrites the local snapshot with
        // each new status, so every later call reads the latest sid, gid and connection flag.
        viewModelScope.launch {
            launch {
                connectionStatus.collect {
                    this@PlaybackService.connectionStatus = it
                }
            }
        }
    }

    /**
     * Set to true by an EOF playback event and reset to false only when startPlayback succeeds.
     */
    var isEof: Boolean = false

    /**
     * Assigned only after setDataSource gets a non-negative result; reading either codec before a
     * successful startPlayback throws UninitializedPropertyAccessException.
     */
    lateinit var vCodec: LindTunnel.CodecFormat
    lateinit var aCodec: LindTunnel.CodecFormat

    /**
     * Two-step handshake: the data source is set first, which reports duration and codecs, then
     * playback is started for the same event; if either step fails, false is returned and isEof
     * keeps its old value.
     */
    suspend fun startPlayback(type: Int, timestamp: Int): Boolean {
        val eventType = IOCtrlEventType.fromUInt(type.toUInt())

        if (!setDataSource(eventType, timestamp)) {
            return false
        }

        if (!reqStartPlayback(eventType, timestamp)) {
            return false
        }

        isEof = false

        return true
    }

    /**
     * Only sends the stop request; no response is awaited and the send result is ignored.
     */
    fun stopPlayback() {
        reqStopPlayback()
    }

    /**
     * Returns -1 without touching the tunnel while disconnected; otherwise format, data and size
     * go to LindTunnel unchanged and its result is returned.
     */
    suspend fun receiveAudio(
        format: LindTunnel.AvFrameFormat,
        data: ByteArray,
        size: IntArray
    ): Int {
        return if (connectionStatus.isConnected) {
            LindTunnel.receiveAudio(connectionStatus.sid, connectionStatus.gid, format, data, size)
        } else {
            -1
        }
    }

    suspend fun receiveVideo(
        format: LindTunnel.AvFrameFormat,
        data: ByteArray,
        size: IntArray
    ): Int {
        return if (connectionStatus.isConnected) {
            LindTunnel.receiveVideo(connectionStatus.sid, connectionStatus.gid, format, data, size)
        } else {
            -1
        }
    }

    /**
     * Waits while video is ahead of audio, then sends a STREAM request carrying the video pts
     * without waiting for a reply. The pts difference is divided by 1000 and used as milliseconds,
     * capped at 200: video 1,500,000 and audio 1,200,000 gives 300, so it waits 200; 1,050,000
     * against 1,000,000 waits 50; if video is not ahead, it sends at once.
     */
    suspend fun syncAudioAndVideo(audioPts: Long, videoPts: Long) {
        val req =
            IOCtrlPlaybackReq(PlaybackCtrl.LDT_PLAYBACK_CTRL_STREAM, pts = videoPts.toULong())

        if (videoPts > audioPts) {
            val delayTime = (videoPts - audioPts) / 1000
            if (delayTime > 200L) {
                delay(200)
            } else if (delayTime > 0) {
                delay(delayTime)
            }
        }

        LindTunnel.sendIOCtrl(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
            req.toByteArray(),
            req.size
        )
    }

    /**
     * Returns each event of the given day as a map of type, timestamp, status and duration, or
     * null if the date parses to null or any send or wait fails.
     */
    suspend fun getPlaybackList(dateString: String): List<Map<String, Any>>? {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val beginDate = simpleDateFormat.parse(dateString) ?: return null

        // Window in epoch seconds from midnight of the date in the default time zone. For today,
        // endTime stays at now; for a past or future day, it becomes the last second of that day,
        // beginTime + 86399.
        var beginTime: Long = beginDate.time / 1000
        var endTime: Long = System.currentTimeMillis() / 1000
        // Clamp to the end of the requested day unless "now" lies within it
        if (endTime < beginTime || endTime >= beginTime + 24 * 3600 - 1) {
            endTime = beginTime + 24 * 3600 - 1
        }

        val playbackList = mutableListOf<Map<String, Any>>()

        // Asks for events of every type between beginTime and endTime.
        val req = IOCtrlListEventReq(
            0u,
            IOCtrlEventType.LDT_EVENT_ALL,
            beginTime.toUInt(),
            endTime.toUInt(),
            2u
        )

        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_LIST_EVENT_REQ.value,
                req.toByteArray(),
                req.size
            ) < 0
        ) {
            return null
        }

        // The first response buffer has the maximum packet size, and size starts at the buffer
        // length.
        var data: ByteArray = ByteArray(LindTunnel.LDT_PKG_MAX_SIZE)
        var size: IntArray = intArrayOf(data.size)
        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_LIST_EVENT_RESP.value,
                data,
                size
            ) < 0
        ) {
            return null
        }

        // The event list can span several response packets. Each packet's count entries are
        // appended until one has a non-zero pkgEnd; a failed wait on a later packet discards what
        // was collected and returns null.
        do {
            val resp = IOCtrlListEventResp.fromByteArray(data)

            for (i in 0..<resp.count.toInt()) {
                val event = resp.event[i]

                playbackList.add(
                    mapOf(
                        "type" to event.type.value.toInt(),
                        "timestamp" to event.timestamp.toInt(),
                        "status" to event.status.toInt(),
                        "duration" to event.duration.toInt()
                    )
                )
            }

            if (resp.pkgEnd.toInt() != 0) {
                break
            }

            // Each further packet gets a fresh zeroed buffer and a reset size.
            data = ByteArray(LindTunnel.LDT_PKG_MAX_SIZE)
            size = intArrayOf(data.size)
            if (LindTunnel.waitResponse(
                    connectionStatus.sid,
                    connectionStatus.gid,
                    IOCtrlCmd.LDT_IOCTRL_IPC_LIST_EVENT_RESP.value,
                    data,
                    size
                ) < 0
            ) {
                return null
            }
        } while (true)

        // Returns a read-only copy of the collected list.
        return playbackList.toList()
    }

    /**
     * Sends SET_DATA_SOURCE and waits for a response sized to IOCtrlPlaybackResp. A negative
     * result returns false before the duration is reported or the codecs are stored.
     */
    private suspend fun setDataSource(type: IOCtrlEventType, timestamp: Int): Boolean {
        val req = IOCtrlPlaybackReq(
            PlaybackCtrl.LDT_PLAYBACK_CTRL_SET_DATA_SOURCE,
            eventType = type,
            eventTs = timestamp.toUInt()
        )

        val data: ByteArray = ByteArray(IOCtrlPlaybackResp.size)
        val size: IntArray = intArrayOf(data.size)

        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
                req.toByteArray(),
                req.size
            ) < 0
        ) {
            return false
        }

        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_RESP.value,
                data,
                size
            ) < 0
        ) {
            return false
        }

        val resp = IOCtrlPlaybackResp.fromByteArray(data)
        if (resp.result < 0) {
            return false
        }

        // Flutter MethodChannel calls must run on the platform main thread, so the duration is
        // posted on Dispatchers.Main before the codecs are saved.
        withContext(Dispatchers.Main) {
            methodChannel.invokeMethod("playbackDuration", resp.duration)
        }

        aCodec = resp.aCodec
        vCodec = resp.vCodec

        return true
    }

    /**
     * Same send-and-wait pattern with START; returns true only if the response result is
     * non-negative.
     */
    private suspend fun reqStartPlayback(type: IOCtrlEventType, timestamp: Int): Boolean {
        val req = IOCtrlPlaybackReq(
            PlaybackCtrl.LDT_PLAYBACK_CTRL_START,
            eventType = type,
            eventTs = timestamp.toUInt()
        )

        val data: ByteArray = ByteArray(IOCtrlPlaybackResp.size)
        val size: IntArray = intArrayOf(data.size)

        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
                req.toByteArray(),
                req.size
            ) < 0
        ) {
            return false
        }

        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_RESP.value,
                data,
                size
            ) < 0
        ) {
            return false
        }

        val resp = IOCtrlPlaybackResp.fromByteArray(data)

        return resp.result >= 0
    }

    private fun reqStopPlayback() {
        val req =
            IOCtrlPlaybackReq(PlaybackCtrl.LDT_PLAYBACK_CTRL_STOP)

        LindTunnel.sendIOCtrl(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
            req.toByteArray(),
            req.size
        )
    }

    /**
     * Returns false if the send or the wait fails, or if the response result is negative.
     */
    suspend fun pausePlayback(): Boolean {
        val req =
            IOCtrlPlaybackReq(PlaybackCtrl.LDT_PLAYBACK_CTRL_PAUSE)
        val data: ByteArray = ByteArray(IOCtrlPlaybackResp.size)
        val size: IntArray = intArrayOf(data.size)

        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
                req.toByteArray(),
                req.size
            ) < 0
        ) {
            return false
        }

        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_RESP.value,
                data,
                size
            ) < 0
        ) {
            return false
        }

        val resp = IOCtrlPlaybackResp.fromByteArray(data)

        return resp.result >= 0
    }

    /**
     * Same pattern as pausePlayback, but with the RESUME control.
     */
    suspend fun resumePlayback(): Boolean {
        val req =
            IOCtrlPlaybackReq(PlaybackCtrl.LDT_PLAYBACK_CTRL_RESUME)
        val data: ByteArray = ByteArray(IOCtrlPlaybackResp.size)
        val size: IntArray = intArrayOf(data.size)

        if (LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_REQ.value,
                req.toByteArray(),
                req.size
            ) < 0
        ) {
            return false
        }

        if (LindTunnel.waitResponse(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_MEDIA_PLAYBACK_CTRL_RESP.value,
                data,
                size
            ) < 0
        ) {
            return false
        }

        val resp = IOCtrlPlaybackResp.fromByteArray(data)

        return resp.result >= 0
    }

    /**
     * Handles only PLAYBACK_EVENT, whose payload is parsed as a playback response. Only an EOF
     * command changes state, and nothing here ever clears isEof.
     */
    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        when (cmd) {
            IOCtrlCmd.LDT_IOCTRL_IPC_PLAYBACK_EVENT -> {
                val resp = IOCtrlPlaybackResp.fromByteArray(data)
                if (resp.command == PlaybackCtrl.LDT_PLAYBACK_EVENT_EOF) {
                    isEof = true
                }
            }

            else -> return
        }
    }
}
