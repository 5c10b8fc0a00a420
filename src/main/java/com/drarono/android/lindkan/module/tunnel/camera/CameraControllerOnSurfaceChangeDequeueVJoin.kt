/*
 * Waits for dequeueOutputVPlaybackJob to finish, if set, then clears the field.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun dequeueOutputVJoin(controller: CameraController) {
    controller.dequeueOutputVPlaybackJob?.join()
    controller.dequeueOutputVPlaybackJob = null
}
