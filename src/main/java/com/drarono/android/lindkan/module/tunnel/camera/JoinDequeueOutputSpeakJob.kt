package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Suspends until dequeueOutputSpeakJob completes, without cancelling it, then nulls the field; an
 * absent job skips the wait.
 */
private suspend fun CameraController.joinDequeueOutputSpeakJob() {
    dequeueOutputSpeakJob?.join()
    dequeueOutputSpeakJob = null
}
