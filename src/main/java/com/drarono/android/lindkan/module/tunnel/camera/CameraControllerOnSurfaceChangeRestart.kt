/*
 * Rebuilds the video decoder on the controller's current surface. It clears isVPlaybackRunning,
 * waits for both video jobs to end, and releases the old MediaCodec. It then starts a new decoder
 * for the service's codec. On success it sets the flag again and relaunches both video jobs in
 * viewModelScope. If the decoder cannot start, audio playback is torn down too and the function
 * returns with no jobs relaunched.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.drarono.lindtunnel.LindTunnel
import com.drarono.native_ffcodec.FFCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal suspend fun restartPlayback(controller: CameraController, scope: CoroutineScope) {
    // The jobs are joined, not cancelled, so they end only when their own blocks return.
    controller.isVPlaybackRunning = false
    // Both joins run at once, and the codec is stopped only after both jobs have ended.
    awaitAll(
        scope.async {
            stopQueueInputVJoin(controller)
        },
        scope.async {
            dequeueOutputVJoin(controller)
        },
    )
    controller.mediaCodec?.stop()
    controller.mediaCodec?.release()
    controller.mediaCodec = null

    // H.265 maps to HEVC, and every other codec value falls back to AVC.
    val mime = when (controller.playbackService.vCodec) {
        LindTunnel.CodecFormat.LDT_CODEC_VIDEO_H265 -> MediaFormat.MIMETYPE_VIDEO_HEVC
        else -> MediaFormat.MIMETYPE_VIDEO_AVC
    }
    // The size is fixed at 640x480 whatever the stream carries.
    val format = MediaFormat.createVideoFormat(mime, 640, 480)
    var codec: MediaCodec? = null
    try {
        codec = MediaCodec.createDecoderByType(mime)
        codec.configure(format, controller.surface, null, 0)
        codec.start()
        controller.mediaCodec = codec
    } catch (e: Exception) {
        Log.e("CameraController", "onSurfaceChange: MediaCodec start failed: $e")
        // codec stays null if createDecoderByType threw, so release runs only for a decoder that
        // was created.
        codec?.release()

        // Video decoder could not start: tear down audio playback as well
        controller.isAPlaybackRunning = false
        awaitAll(
            scope.async {
                queueInputAJoin(controller)
            },
            scope.async {
                dequeueOutputAJoin(controller)
            },
        )

        controller.audioTrack?.stop()
        controller.audioTrack?.release()
        controller.audioTrack = null

        FFCodec.stopAudioDecoder(controller.audioDecoder)
        FFCodec.destroyAudioDecoder(controller.audioDecoder)
        controller.audioDecoder = 0
        return
    }

    // The flag is set before either job is launched, so both jobs start with it already true.
    controller.isVPlaybackRunning = true
    controller.dequeueOutputVPlaybackJob =
        controller.viewModelScope.launch(
            context = Dispatchers.Default,
            block = controller.dequeueOutputVPlaybackBlock,
        )
    controller.queueInputVPlaybackJob =
        controller.viewModelScope.launch(
            context = Dispatchers.Default,
            block = controller.queueInputVPlaybackBlock,
        )
}
