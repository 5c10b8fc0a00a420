/*
 * Waits for queueInputVPlaybackJob, skipping a null one, then clears the field.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun stopQueueInputVJoin(controller: CameraController) {
    controller.queueInputVPlaybackJob?.join()
    controller.queueInputVPlaybackJob = null
}
