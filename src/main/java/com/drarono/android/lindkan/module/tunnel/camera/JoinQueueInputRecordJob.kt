package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Waits, without cancelling, for queueInputRecordJob to finish, then clears it; calling again
 * afterward returns at once.
 */
private suspend fun CameraController.joinQueueInputRecordJob(){
    queueInputRecordJob?.join()
    queueInputRecordJob = null
}
