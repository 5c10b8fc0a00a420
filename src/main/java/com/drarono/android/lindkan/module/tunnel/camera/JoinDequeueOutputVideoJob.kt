package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Suspends until dequeueOutputVideoJob completes, without cancelling it, then clears the field;
 * null means no wait.
 */
private suspend fun CameraController.joinDequeueOutputVideoJob() {
    dequeueOutputVideoJob?.join()
    dequeueOutputVideoJob = null
}
