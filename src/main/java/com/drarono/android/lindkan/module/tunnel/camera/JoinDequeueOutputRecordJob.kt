package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Waits, without cancelling, for dequeueOutputRecordJob to finish, then clears it so later calls
 * return immediately.
 */
private suspend fun CameraController.joinDequeueOutputRecordJob(){
    dequeueOutputRecordJob?.join()
    dequeueOutputRecordJob = null
}
