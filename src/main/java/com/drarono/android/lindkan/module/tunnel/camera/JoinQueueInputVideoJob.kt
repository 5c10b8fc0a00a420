package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Waits, without cancelling, for queueInputVideoJob to finish, then clears it so the field reads
 * null afterward.
 */
private suspend fun CameraController.joinQueueInputVideoJob() {
    queueInputVideoJob?.join()
    queueInputVideoJob = null
}
