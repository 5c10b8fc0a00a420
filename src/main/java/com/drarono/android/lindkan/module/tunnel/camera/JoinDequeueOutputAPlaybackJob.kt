package com.drarono.android.lindkan.module.tunnel.camera

/**
 * Waits, without cancelling, for dequeueOutputAPlaybackJob to finish, then clears it; a null field
 * returns at once.
 */
private suspend fun CameraController.joinDequeueOutputAPlaybackJob(){
    dequeueOutputAPlaybackJob?.join()
    dequeueOutputAPlaybackJob = null
}
