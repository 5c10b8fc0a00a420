package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Suspends until queueInputSpeakJob completes, without cancelling it, then nulls the field; an
 * absent job skips the wait.
 */
private suspend fun CameraController.joinQueueInputSpeakJob() {
    queueInputSpeakJob?.join()
    queueInputSpeakJob = null
}
