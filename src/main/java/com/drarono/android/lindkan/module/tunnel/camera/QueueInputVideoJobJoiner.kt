/*
 * Joins the controller's queueInputVideoJob if one exists, then resets the field to null after it
 * completes.
 */
package com.drarono.android.lindkan.module.tunnel.camera

private class QueueInputVideoJobJoiner(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.queueInputVideoJob?.join()
        controller.queueInputVideoJob = null
    }
}
