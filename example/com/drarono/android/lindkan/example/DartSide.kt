package com.drarono.android.lindkan.example

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import com.drarono.android.lindkan.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Plays Flutter's Dart side for the app, which runs on Robolectric (the Android host): reads
 * `method {json arguments}` lines from standard input, sends each through the channel and prints
 * its answer, and prints each call the app makes to Dart. A line `surface` makes the platform
 * view's surface available, as the compositor would. It ends at the end of the input.
 */
fun main() {
    // Running the class through JUnitCore gives main the Robolectric sandbox that the Android
    // classes need. Each failure's trace goes to standard error, and the exit status is 1 unless
    // every test passed.
    val result = JUnitCore.runClasses(DartSide::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        // what the host gives a phone: video decoders (Robolectric's fake ones)
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            // Each fake decoder copies its input to its output unchanged, with input and output
            // buffers of 128 * 1024 bytes.
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(128 * 1024, 128 * 1024) { input, output -> output.put(input) })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = activity.get().flutterEngine!!
        // A call the app makes toward Dart is printed as a push line, with its arguments as JSON.
        engine.dartExecutor.dartSide = { _, call -> println("push ${call.method} ${JSONObject.wrap(call.arguments)}") }

        val lines = LinkedBlockingQueue<String>()
        // Standard input is read on its own thread so the main looper keeps running between lines.
        // As a daemon, the thread does not hold the process open while readLine blocks.
        Thread {
            generateSequence(::readLine).forEach { lines.add(it) }
            // A NUL line marks the end of input. A typed blank line trims to empty and is skipped
            // instead.
            lines.add("\u0000")
        }.apply { isDaemon = true }.start()

        while (true) {
            // Work posted to the main looper, pushes among it, runs before each wait for a line.
            // The 10 ms poll keeps the loop turning while no line has come.
            shadowOf(Looper.getMainLooper()).idle()
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "\u0000") break
            if (line.isEmpty()) continue
            if (line == "surface") {
                val view = engine.platformViewsController.registry.getFactory(MainActivity.VIEW_TYPE)!!
                    .create(activity.get(), 0, null).getView() as FrameLayout
                val texture = view.getChildAt(0) as TextureView
                texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
                println("surface available")
                continue
            }
            val method = line.substringBefore(' ')
            // Everything after the first space is the JSON argument object. No argument text, or
            // blank text, gives null arguments.
            val arguments = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { plain(JSONObject(it)) }
            // as Dart awaits each call, the next line waits for this answer
            val answer = LinkedBlockingQueue<String>()
            engine.dartExecutor.handleMessageFromDart(MainActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer.add("${JSONObject.wrap(result)}") }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer.add("error $errorCode") }
                override fun notImplemented() { answer.add("not implemented") }
            })
            // The answer may come from work posted to the main looper, so the looper runs until it
            // arrives. There is no time limit.
            while (answer.isEmpty()) shadowOf(Looper.getMainLooper()).idle()
            println("$method -> ${answer.poll()}")
        }
        // The activity is torn down so that its onDestroy cancels the app's coroutines.
        activity.pause().stop().destroy()
    }

    /** JSON as the standard codec hands it over: maps, ArrayLists, Ints and Strings. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> ArrayList((0 until value.length()).map { plain(value.get(it)) })
        // JSON null arrives as JSONObject.NULL, and the codec would hand it over as a plain null.
        JSONObject.NULL -> null
        else -> value
    }
}
