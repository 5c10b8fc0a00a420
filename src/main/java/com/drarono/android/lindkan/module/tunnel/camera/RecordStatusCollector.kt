/*
 * Forwards each Boolean it receives to the controller's method channel as a recordStatus call,
 * making one call per emitted value.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import kotlinx.coroutines.flow.FlowCollector

internal class RecordStatusCollector(
    private val controller: CameraController
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        controller.methodChannel.invokeMethod("recordStatus", value)
    }
}
