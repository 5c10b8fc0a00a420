/*
 * Waits for the video output job stored on the controller, then clears it.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun stopDequeueOutputVJoin(controller: CameraController) {
    controller.dequeueOutputVPlaybackJob?.join()
    controller.dequeueOutputVPlaybackJob = null
}
