/*
 * Routes each connection status to the controller: connected values call onConnectCamera and all
 * others call onDisconnectCamera, both passing the status's sid and gid.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStatusCollector(
    private val controller: CameraController
) : FlowCollector<ConnectionStatus> {

    override suspend fun emit(value: ConnectionStatus) {
        if (value.isConnected) {
            controller.onConnectCamera(value.sid, value.gid)
        } else {
            controller.onDisconnectCamera(value.sid, value.gid)
        }
    }
}
