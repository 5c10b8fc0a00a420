/*
 * Waits for queueInputAPlaybackJob to finish, if set, then clears the field.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun queueInputAJoin(controller: CameraController) {
    controller.queueInputAPlaybackJob?.join()
    controller.queueInputAPlaybackJob = null
}
