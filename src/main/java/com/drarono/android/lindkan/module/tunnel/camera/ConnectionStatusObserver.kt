package com.drarono.android.lindkan.module.tunnel.camera

import kotlinx.coroutines.flow.drop

private class ConnectionStatusObserver(
    private val controller: CameraController
) {

    /**
     * The collector only fires on changes after the current value; run suspends while collection
     * lasts.
     */
    suspend fun run() {
        // Skip the first value; only later changes are forwarded.
        controller.connectionStatus
            .drop(1)
            .collect(ConnectionStatusCollector(controller))
    }
}
