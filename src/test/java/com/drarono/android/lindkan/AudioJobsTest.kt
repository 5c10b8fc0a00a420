package com.drarono.android.lindkan

import com.drarono.native_ffcodec.FFCodec
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The camera's audio played, the phone's audio sent, events played back. */
class AudioJobsTest : AppHarness() {
    /**
     * This is the event type and timestamp of the first entry in the day's playback list, so
     * startPlayback finds it.
     */
    private val event = mapOf("eventType" to 81, "eventTs" to 1796126400)

    /** Largest sample of 16-bit little-endian PCM. */
    private fun loudest(pcm: ByteArray, size: Int = pcm.size) =
        (0 until size / 2).maxOfOrNull { abs((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xff)) } ?: 0

    @Test
    fun listenPlaysTheCamerasAudio() {
        val loudest = AtomicInteger()
        // Each write to an AudioTrack reports its buffer. accumulateAndGet with maxOf keeps the
        // loudest sample seen across all buffers, from whatever thread writes them.
        ShadowAudioTrack.addAudioDataListener { _, pcm, _ -> loudest.accumulateAndGet(loudest(pcm), ::maxOf) }
        connect()
        assertEquals(true, call("startSpeak"))
        // The push confirms the job started; its answer alone does not.
        push("onSpeakStatus", true)
        // the camera's 440 Hz tone, decoded, reaches the AudioTrack
        await("sound on the AudioTrack") { loudest.get().takeIf { it > 2000 } }
        // stopSpeak answers with null, not with a boolean.
        assertNull(call("stopSpeak"))
        push("onSpeakStatus", false)
        cameraSays("speaker audio stopped")
    }

    @Test
    fun talkSendsTheMicrophoneToTheCamera() {
        // the phone's microphone: a 440 Hz tone, in real time
        var phase = 0
        // At 16 kHz mono 16-bit the source produces 32 bytes per millisecond. Sleeping sizeInBytes
        // / 32 ms keeps it in real time: a 3200-byte read takes 100 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    // phase is kept across reads, so the 440 Hz sine with amplitude 8000 continues
                    // without a break between buffers.
                    val sample = (8000 * sin(2 * Math.PI * 440 * phase++ / 16000)).toInt()
                    // The low byte goes first, then the high byte, which is little-endian 16-bit
                    // PCM.
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        // Deleting the file first makes the length check below measure only this run.
        val received = File(camera.parentFile, "received.mp3").apply { delete() }
        connect()
        assertEquals(true, call("startRecord"))
        push("onRecordStatus", true)
        // The test waits until the camera has stored more than 3000 bytes of MP3.
        await("MP3 at the camera") { received.length().takeIf { it > 3000 } }
        assertNull(call("stopRecord"))
        push("onRecordStatus", false)
        cameraSays("receiving audio stopped")

        // what the camera kept decodes back to the tone
        val mp3 = received.readBytes()
        val decoder = FFCodec.createAudioDecoder()
        // The decoder is set for MP3, 1 channel, 16000 Hz, 16 bits, the same format the microphone
        // source produces. 0 means it started.
        assertEquals(0, FFCodec.startAudioDecoder(decoder, FFCodec.FFCodecConfig(FFCodec.FFCodecType.AV_ENC_TYPE_MP3, 1, 16000, 16)))
        // The whole file is sent in one piece, with timestamp 0.
        FFCodec.sendDataToDecoder(decoder, mp3, mp3.size, 0)
        val pcm = ByteArray(32000)
        val size = IntArray(1)
        var loudest = 0
        // Each frame's filled length comes back in size[0]. Only that many bytes are measured, and
        // frames are read until the call stops returning 0.
        while (FFCodec.receiveFrameFromDecoder(decoder, pcm, size, LongArray(1)) == 0) loudest = maxOf(loudest, loudest(pcm, size[0]))
        FFCodec.stopAudioDecoder(decoder)
        FFCodec.destroyAudioDecoder(decoder)
        // The source peaks at 8000; more than 5000 allows for loss through MP3 while still ruling
        // out silence.
        assertTrue("loudest sample $loudest", loudest > 5000)
    }

    @Test
    fun playbackPlaysAnEventToItsEnd() {
        connect()
        // An event that is not in the camera's list is refused with false.
        assertEquals(false, call("startPlayback", mapOf("eventType" to 81, "eventTs" to 1)))
        assertEquals(true, call("startPlayback", event))
        // The duration pushed equals the duration of 1 listed for this event.
        assertEquals(1, push("playbackDuration").arguments)
        // a surface that comes after playback began takes its video
        showSurface()
        push("onPlaybackProgress")
        assertEquals(true, call("pausePlayback"))
        assertEquals(true, call("resumePlayback"))
        // This wait is longer than the default 10 seconds, to give the event time to play out to
        // its end.
        push("onEof", seconds = 15)
        assertNull(call("stopPlayback"))
        // After stopPlayback, the test waits for the camera to log the command it received.
        cameraSays("playback command 2")
    }

    @Test
    fun playbackTakesOverLiveVideoAndTheSpeaker() {
        connect()
        assertEquals(true, call("startVideo"))
        assertEquals(true, call("startPlayback", event))
        // Starting playback stops live video on the camera.
        cameraSays("live video stopped")
        // The speaker is refused while playback runs and allowed again once it stops.
        assertEquals(false, call("startSpeak"))
        assertNull(call("stopPlayback"))
        assertEquals(true, call("startSpeak"))
        assertNull(call("stopSpeak"))
        cameraSays("speaker audio stopped")
        // and live video takes over playback
        assertEquals(true, call("startPlayback", event))
        // startVideo during playback succeeds and ends playback; the camera logs the playback
        // command.
        assertEquals(true, call("startVideo"))
        cameraSays("playback command 2")
        assertNull(call("stopVideo"))
    }
}
