/*
 * Ignores the first speakStatus value and feeds each later one to a SpeakStatusCollector,
 * suspending run until the flow ends.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import kotlinx.coroutines.flow.drop

private class SpeakStatusObserver(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.speakStatus
            .drop(1)
            .collect(SpeakStatusCollector(controller))
    }
}
