/*
 * Sends audioPts divided by 1,000,000 and truncated to Int as a playbackPosition call; for
 * example, 2,500,000 reports 2.
 */
package com.drarono.android.lindkan.module.tunnel.camera

private class PlaybackPositionReporter(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.methodChannel.invokeMethod(
            "playbackPosition",
            (controller.audioPts / 1_000_000).toInt()
        )
    }
}
