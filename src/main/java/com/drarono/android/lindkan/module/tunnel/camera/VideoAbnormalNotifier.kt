/*
 * Sends a videoAbnormal call with a null argument over the controller's method channel.
 */
package com.drarono.android.lindkan.module.tunnel.camera

private class VideoAbnormalNotifier(
    private val controller: CameraController
) {

    suspend fun run() {
        controller.methodChannel.invokeMethod("videoAbnormal", null)
    }
}
