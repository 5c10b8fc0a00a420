/*
 * Starts, feeds and stops a camera's microphone audio stream over LindTunnel. The class copies
 * each ConnectionStatus from the given flow into a field and uses its sid and gid for every tunnel
 * call. startRecord must run first: it queries the mic format into micFmt, then sends a mic-start
 * request and waits for its reply. Only after that is sendAudio meant to push frames. stopRecord
 * sends a stop request without waiting for a reply. Each step reports failure, false or -1, when
 * the link is down or the tunnel returns a negative value.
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
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * 录音服务
 * */
class RecordService(
    viewModelScope: CoroutineScope,
    connectionStatus: MutableStateFlow<ConnectionStatus>
):BaseService() {
    /**
     * Defaults to disconnected with sid and gid of -1, so all calls fail until the flow has
     * emitted a value.
     */
    private var connectionStatus = ConnectionStatus(-1,-1,false)
    /**
     * Assigned only by a successful getMicFormat; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var micFmt: IOCtrlGetSpkFmtResp
    init {
        viewModelScope.launch {
            // Collects in a child coroutine of viewModelScope, so field updates stop when that
            // scope is cancelled.
            launch {
                connectionStatus.collect {
                    this@RecordService.connectionStatus = it
                }
            }
        }
    }
    /**
     * Short-circuits, so the mic-start request is never sent if the format query fails.
     */
    suspend fun startRecord():Boolean{
        if(!getMicFormat()){
            return false
        }
        if(!startMicStream()){
            return false
        }
        return true
    }

    fun stopRecord(){
        stopMicStream()
    }

    /**
     * Returns the result of LindTunnel.sendAudio when connected; otherwise it returns -1 without
     * touching the tunnel.
     */
    suspend fun sendAudio(format: LindTunnel.AvFrameFormat,data:ByteArray,size:Int): Int {
        if(connectionStatus.isConnected){
            return LindTunnel.sendAudio(connectionStatus.sid,connectionStatus.gid,format,data,size)
        }
        return -1
    }

    private suspend fun getMicFormat():Boolean{
        if(!connectionStatus.isConnected){
            return false
        }

        val req = IOCtrlRequest()

        // Sizes the reply buffer to the format struct so waitResponse has room for the whole
        // reply.
        val respLen = IOCtrlGetSpkFmtResp.getSize()


        val resp = ByteArray(respLen)
        // Passes the buffer length as a one-element IntArray, the form that waitResponse takes.
        val respLenArr = intArrayOf(respLen)

        if(  LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_GET_MIC_FMT_REQ.value,req.toByteArray(),req.size)<0){
            return false
        }

        // Waits for the matching MIC_FMT_RESP command; a negative return is treated as failure.
        if(LindTunnel.waitResponse(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_GET_MIC_FMT_RESP.value,resp,respLenArr)<0){
            return false
        }

        // Parses the whole buffer, whatever length waitResponse wrote back into respLenArr.
        micFmt  =IOCtrlGetSpkFmtResp.fromByteArray(resp)

        return true
    }

    private suspend fun startMicStream():Boolean{
        if(!connectionStatus.isConnected){
            return false
        }

        val req = IOCtrlRequest()
        val respLen = IOCtrlResponse.size
        val resp = ByteArray(respLen)
        val respLenArr = intArrayOf(respLen)
        if(LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_MIC_START_REQ.value,req.toByteArray(),req.size)<0){
            return false
        }

        if(LindTunnel.waitResponse(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_IPC_MIC_START_RESP.value,resp,respLenArr)<0){
            return false
        }


        val startMicResp = IOCtrlResponse.fromByteArray(resp)
        // A reply that does arrive still fails the start when its result field is negative; for
        // example, a result of -1 makes this return false.
        if( startMicResp.result <0){
            return false
        }

        return true

    }

    /**
     * Sends the stop request and ignores its result; when disconnected it sends nothing.
     */
    private fun stopMicStream(){
        if(connectionStatus.isConnected){
            val req = IOCtrlRequest()
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid,IOCtrlCmd.LDT_IOCTRL_IPC_MIC_STOP_REQ.value,req.toByteArray(),req.size)
        }
    }

    /**
     * Left empty, so IOCtrl messages delivered to this service through the base hook are ignored.
     */
    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
    }
}
