/*
 * Sends pan-tilt-zoom movement commands to a camera over LindTunnel. The class copies each
 * ConnectionStatus emitted by the given state flow into a private field. Each turn method checks
 * that field's connected flag before it builds a set-PTZ request carrying one PtzCommand and sends
 * it with the status's sid and gid. Commands issued while disconnected are dropped without notice,
 * and no reply is awaited.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlSetPtzReq
import com.drarono.ipcamera_ctrl.PtzCommand
import com.drarono.lindtunnel.LindTunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class PtzService(
    viewModelScope:CoroutineScope,
    connectionStatus: MutableStateFlow<ConnectionStatus>
):BaseService() {
    /**
     * Starts as disconnected with sid and gid of -1, so every turn call does nothing until the
     * flow's first value has been collected.
     */
    private var connectionStatus = ConnectionStatus(-1,-1,false)
    init {
        viewModelScope.launch {
            // Inside init the constructor parameter shadows the field, so this collects the flow
            // while the qualified this@PtzService assignment writes the field; collection lasts as
            // long as viewModelScope.
            connectionStatus.collect {
                this@PtzService.connectionStatus = it
            }
        }
    }

    /**
     * Sends LDT_PTZ_STOP in exactly the way the four direction methods below send their commands.
     */
    fun turnStop(){
        if(connectionStatus.isConnected){
            val req = IOCtrlSetPtzReq(
                PtzCommand.LDT_PTZ_STOP
            )
            // The result of sendIOCtrl is discarded, so a failed send is not reported to the
            // caller.
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_SET_PTZ_REQ.value,req.toByteArray(),req.getSize())
        }
    }

    fun turnLeft(){
        if(connectionStatus.isConnected){
            val req = IOCtrlSetPtzReq(
                PtzCommand.LDT_PTZ_LEFT
            )
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_SET_PTZ_REQ.value,req.toByteArray(),req.getSize())
        }
    }

    fun turnUp(){
        if(connectionStatus.isConnected){
            val req = IOCtrlSetPtzReq(
                PtzCommand.LDT_PTZ_UP
            )
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_SET_PTZ_REQ.value,req.toByteArray(),req.getSize())
        }
    }

    fun turnRight(){
        if(connectionStatus.isConnected){
            val req = IOCtrlSetPtzReq(
                PtzCommand.LDT_PTZ_RIGHT
            )
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_SET_PTZ_REQ.value,req.toByteArray(),req.getSize())
        }
    }

    fun turnDown(){
        if(connectionStatus.isConnected){
            val req = IOCtrlSetPtzReq(
                PtzCommand.LDT_PTZ_DOWN
            )
            LindTunnel.sendIOCtrl(connectionStatus.sid,connectionStatus.gid, IOCtrlCmd.LDT_IOCTRL_SET_PTZ_REQ.value,req.toByteArray(),req.getSize())
        }
    }
    /**
     * Left empty, so any IOCtrl message delivered to this service through the base hook is
     * ignored.
     */
    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
    }
}
