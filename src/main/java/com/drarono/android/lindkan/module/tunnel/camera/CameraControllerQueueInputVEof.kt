/*
 * Tells the method channel's other side that playback reached its end, passing no arguments.
 */
package com.drarono.android.lindkan.module.tunnel.camera

internal suspend fun notifyPlaybackEof(controller: CameraController) {
    controller.methodChannel.invokeMethod("playbackEof", null)
}
