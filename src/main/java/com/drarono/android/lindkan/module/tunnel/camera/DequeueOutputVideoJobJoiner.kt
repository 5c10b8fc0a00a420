/*
 * Suspends until the controller's dequeueOutputVideoJob completes, skipping the wait when it is
 * null, then sets that field to null.
 */
package com.drarono.android.lindkan.module.tunnel.camera

private class DequeueOutputVideoJobJoiner(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.dequeueOutputVideoJob?.join()
        controller.dequeueOutputVideoJob = null
    }
}
