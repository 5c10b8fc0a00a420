/*
 * Passes every emitted Boolean unchanged to the controller's method channel under the method name
 * speakStatus, with no filtering.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import kotlinx.coroutines.flow.FlowCollector

internal class SpeakStatusCollector(
    private val controller: CameraController
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        controller.methodChannel.invokeMethod("speakStatus", value)
    }
}
