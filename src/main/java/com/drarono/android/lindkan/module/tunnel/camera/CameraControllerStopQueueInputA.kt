/*
 * Waits for queueInputAPlaybackJob, skipping a null one, then clears the field.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun stopQueueInputAJoin(controller: CameraController) {
    controller.queueInputAPlaybackJob?.join()
    controller.queueInputAPlaybackJob = null
}
