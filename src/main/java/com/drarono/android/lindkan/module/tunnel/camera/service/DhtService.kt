/*
 * Keeps the latest temperature and humidity from a camera and forwards each change to Flutter as
 * the "dht" method call. refreshDht requests a reading through LindTunnel and waits for its
 * response, while onReceiveIOCtrl parses pushed device events. Both write into dhtStatus, whose
 * collector launched in init calls invokeMethod. Another collector copies the shared connection
 * status into a field that refreshDht reads for its ids.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlDhtEvent
import com.drarono.ipcamera_ctrl.IOCtrlEvent
import com.drarono.ipcamera_ctrl.IOCtrlEventType
import com.drarono.ipcamera_ctrl.IOCtrlGetCurDhtResp
import com.drarono.ipcamera_ctrl.IOCtrlRequest
import com.drarono.lindtunnel.LindTunnel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch

class DhtService(
    viewModelScope: CoroutineScope,
    private val methodChannel: MethodChannel,
    connectionStatus: MutableStateFlow<ConnectionStatus>,
    registerIOCmd: (IOCtrlCmd, BaseService) -> Unit
) : BaseService() {

    /**
     * Starts as disconnected with sid and gid -1, so refreshDht does nothing until the collector
     * below copies in a connected status.
     */
    private var connectionStatus = ConnectionStatus(-1, -1, false)

    /**
     * Starts at 0/0, a placeholder the forwarding collector drops before anything reaches Flutter.
     */
    private val dhtStatus = MutableStateFlow(DhtStatus(0f, 0f))

    init {
        registerIOCmd.invoke(
            IOCtrlCmd.LDT_IOCTRL_DEVICE_EVENT,
            this
        )
        viewModelScope.launch {
            launch {
                connectionStatus.collect {
                    this@DhtService.connectionStatus = it
                }
            }
            launch {
                // drop(1) skips the value current when collection starts; StateFlow also
                // suppresses a reading equal to the previous one, so only changes are sent.
                dhtStatus.drop(1).collect {
                    methodChannel.invokeMethod(
                        "dht",
                        mapOf(
                            "temperature" to it.temperature,
                            "humidity" to it.humidity
                        )
                    )
                }
            }
        }
    }

    suspend fun refreshDht() {
        if (!connectionStatus.isConnected) return
        val reqBody = IOCtrlRequest()
        val recvBuff = ByteArray(IOCtrlGetCurDhtResp.getSize())
        val recvBuffSize = intArrayOf(recvBuff.size)
        val sendCode = LindTunnel.sendIOCtrl(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_GET_DHT_SENSOR_CURRENT_REQ.value,
            reqBody.toByteArray(),
            reqBody.size,
        )
        // A negative send code aborts without waiting, leaving the last reading in place.
        if (sendCode < 0) return
        val resultCode = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_GET_DHT_SENSOR_CURRENT_RESP.value,
            recvBuff,
            recvBuffSize
        )
        if (resultCode < 0) return

        // The previous value is ignored; the lambda may run again under contention, reparsing the
        // same buffer.
        dhtStatus.getAndUpdate {
            val curDhtResp =
                IOCtrlGetCurDhtResp.fromByteArray(recvBuff)
            DhtStatus(
                temperature = curDhtResp.temperature,
                humidity = curDhtResp.humidity
            )
        }
    }

    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        when (cmd) {
            IOCtrlCmd.LDT_IOCTRL_DEVICE_EVENT -> {
                val baseEvent = IOCtrlEvent.fromByteArray(data)
                when (baseEvent.type) {
                    // Only these two DHT event types update the reading; other events are ignored.
                    IOCtrlEventType.LDT_EVENT_DHT_BASE, IOCtrlEventType.LDT_EVENT_DHT_NEW -> {
                        dhtStatus.getAndUpdate {
                            val dhtEvent = IOCtrlDhtEvent.fromByteArray(data)
                            DhtStatus(
                                temperature = dhtEvent.temperature,
                                humidity = dhtEvent.humidity
                            )
                        }
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }
}
