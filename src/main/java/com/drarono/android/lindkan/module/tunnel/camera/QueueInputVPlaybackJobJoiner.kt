/*
 * Waits for queueInputVPlaybackJob to finish, doing nothing if it is null, then clears the field
 * to null.
 */
package com.drarono.android.lindkan.module.tunnel.camera

private class QueueInputVPlaybackJobJoiner(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.queueInputVPlaybackJob?.join()
        controller.queueInputVPlaybackJob = null
    }
}
