/*
 * Runs a camera speaker (talk-back) session over a LindTunnel connection by sending IO control
 * requests and waiting for their replies. The class copies a shared connection-status flow into a
 * local field, and each tunnel call checks that copy for a connection and uses its sid and gid.
 * startSpeak first asks for the speaker format, which it stores in spkFmt, and then asks the
 * camera to start the stream. stopSpeak sends a stop request and does not wait for a reply.
 * receiveAudio hands audio frames straight to the tunnel.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlGetSpkFmtResp
import com.drarono.ipcamera_ctrl.IOCtrlRequest
import com.drarono.ipcamera_ctrl.IOCtrlResponse
import com.drarono.lindtunnel.LindTunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SpeakService(viewModelScope: CoroutineScope, connectionStatus: MutableStateFlow<ConnectionStatus>) : BaseService() {
    /**
     * Starts as not connected until the flow's first value is collected, so calls made before then
     * return false or -1.
     */
    private var connectionStatus = ConnectionStatus(-1, -1, false)
    /**
     * Set only after getSpeakerFormat succeeds, so reading it before a successful startSpeak
     * throws.
     */
    lateinit var spkFmt: IOCtrlGetSpkFmtResp

    init {
        // Keep a local copy of the latest connection state
        viewModelScope.launch {
            connectionStatus.collect {
                this@SpeakService.connectionStatus = it
            }
        }
    }

    suspend fun startSpeak() : Boolean {
        // The format must be fetched before the stream is started, and a failure at either step
        // returns false at once.
        if(getSpeakerFormat() == false)
            return false
        if(startSpeakerStream() == false)
            return false
        return true
    }

    fun stopSpeak() {
        stopSpeakerStream()
    }

    suspend fun receiveAudio(format: LindTunnel.AvFrameFormat, data: ByteArray, size: IntArray) : Int {
        if(connectionStatus.isConnected)
            // Returns -1 when not connected; otherwise it returns the tunnel's own result code.
            return LindTunnel.receiveAudio(connectionStatus.sid, connectionStatus.gid, format, data, size)
        else
            return -1
    }

    private suspend fun getSpeakerFormat() : Boolean {
        if(!connectionStatus.isConnected)
            return false
        val cmd = IOCtrlRequest()
        // The reply buffer and its size entry are both sized to the speaker-format reply
        // structure.
        val resp: ByteArray = ByteArray(IOCtrlGetSpkFmtResp.getSize())
        val respSize = intArrayOf(IOCtrlGetSpkFmtResp.getSize())
        if(LindTunnel.sendIOCtrl(connectionStatus.sid, connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_GET_SPEAKER_FMT_REQ.value, cmd.toByteArray(), cmd.size) < 0)
            return false
        if(LindTunnel.waitResponse(connectionStatus.sid, connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_GET_SPEAKER_FMT_RESP.value, resp, respSize) < 0)
            return false
        spkFmt = IOCtrlGetSpkFmtResp.fromByteArray(resp)
        return true
    }

    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        // Unrequested IO control messages are ignored by this service.
        return
    }

    /*** 对讲 ***/
    private suspend fun startSpeakerStream() : Boolean {
        if(!connectionStatus.isConnected)
            return false
        val ioCtrl = IOCtrlRequest()
        val resp: ByteArray = ByteArray(IOCtrlResponse.size)
        val respSize = intArrayOf(IOCtrlResponse.size)
        if(LindTunnel.sendIOCtrl(connectionStatus.sid, connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_SPEAKER_START_REQ.value, ioCtrl.toByteArray(), ioCtrl.size) < 0)
            return false
        // Success needs both a non-negative wait result and a non-negative result field in the
        // decoded reply.
        if(LindTunnel.waitResponse(connectionStatus.sid, connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_SPEAKER_START_RESP.value, resp, respSize) >= 0) {
            val response = IOCtrlResponse.fromByteArray(resp)
            if(response.result < 0)
                return false
            else
                return true
        } else
            return false
    }

    private fun stopSpeakerStream() {
        if(connectionStatus.isConnected) {
            val ioCtrl = IOCtrlRequest()
            // The send result is ignored and no reply is awaited.
            LindTunnel.sendIOCtrl(connectionStatus.sid, connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_SPEAKER_STOP_REQ.value, ioCtrl.toByteArray(), ioCtrl.size)
        }
    }
}
