/*
 * Waits for dequeueOutputAPlaybackJob to finish, if set, then clears the field.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun dequeueOutputAJoin(controller: CameraController) {
    controller.dequeueOutputAPlaybackJob?.join()
    controller.dequeueOutputAPlaybackJob = null
}
