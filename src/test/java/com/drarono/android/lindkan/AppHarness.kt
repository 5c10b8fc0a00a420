package com.drarono.android.lindkan

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Starts the app through MainActivity on Robolectric, with the camera stand-in reading a fresh
 * copy of camera/camera.txt, and plays Flutter's Dart side: calls go through the channel, and
 * each call the app makes to Dart is kept as a push.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * The file is named by LINDTUNNEL_CAMERA. Building the File fails when the variable is unset.
     */
    protected val camera = File(System.getenv("LINDTUNNEL_CAMERA"))
    /**
     * The template sits beside the camera file and is written back before each test, so every test
     * starts from the same camera.
     */
    protected val template = File(camera.parentFile, "camera.txt").readText()
    protected lateinit var activity: ActivityController<MainActivity>
    protected val pushes = LinkedBlockingQueue<MethodCall>()
    /**
     * The log keeps growing across tests. logStart is this test's read offset into it.
     */
    private val log = File(System.getenv("LINDTUNNEL_LOG"))
    private var logStart = 0L
    /** Frames that went through the video decoders (Robolectric's fake ones, as the host gives). */
    protected val decodedFrames = AtomicInteger()
    /** What the app let escape from its threads: on a phone, each one a crash. */
    private val uncaught = LinkedBlockingQueue<Throwable>()

    @Before
    fun startApp() {
        // The handler is set before the app starts, so an exception escaping during startup is
        // kept too.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        writeCamera(template)
        // Starting at the current length makes cameraSays look only at lines logged during this
        // test.
        logStart = log.length()
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(128 * 1024, 128 * 1024) { input, output ->
                if (input.hasRemaining()) decodedFrames.incrementAndGet()
                output.put(input)
            })
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.get().flutterEngine!!.dartExecutor.dartSide = { _, call -> pushes.add(call) }
    }

    @After
    fun stopApp() {
        // The app is torn down before the assertion, so it stops even when the test fails on an
        // uncaught exception.
        activity.pause().stop().destroy()
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertTrue("uncaught: ${uncaught.map { it.stackTraceToString() }}", uncaught.isEmpty())
    }

    /** Runs the main looper until [done] holds, failing after [seconds]. */
    protected fun <T : Any> await(what: String, seconds: Int = 10, done: () -> T?): T {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            // Posted work runs first, then done is asked. A non-null value ends the wait.
            done()?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
        // fail is seen as returning Unit, so the throw gives the function its T return.
        throw AssertionError()
    }

    /** Sends a call from the Dart side and returns its answer, which must come on the main thread, as Flutter asks. */
    protected fun call(method: String, arguments: Any? = null, seconds: Int = 15): Any? {
        val answer = LinkedBlockingQueue<List<Any?>>()
        val result = object : MethodChannel.Result {
            // The answering thread is kept with the value so that the thread can be checked below.
            override fun success(result: Any?) { answer.add(listOf(result, Thread.currentThread())) }
            // An error comes back as its code and notImplemented as the string "notImplemented",
            // so tests compare answers with plain values.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer.add(listOf(errorCode, Thread.currentThread())) }
            override fun notImplemented() { answer.add(listOf("notImplemented", Thread.currentThread())) }
        }
        activity.get().flutterEngine!!.dartExecutor.handleMessageFromDart(MainActivity.CHANNEL, MethodCall(method, arguments), result)
        val (value, thread) = await("the answer to $method", seconds) { answer.poll() }
        assertSame("the thread answering $method", Looper.getMainLooper().thread, thread)
        return value
    }

    /** The next push of [method] (with [arguments], when given); other pushes before it are passed over. */
    protected fun push(method: String, arguments: Any? = Unit, seconds: Int = 10): MethodCall = await("a $method push", seconds) {
        // Unit stands for "any arguments", because null is a real argument value. Pushes that do
        // not match are polled off and lost.
        generateSequence { pushes.poll() }.firstOrNull { it.method == method && (arguments == Unit || it.arguments == arguments) }
    }

    /** Waits until the camera stand-in logs a line holding [text], after the line found last. */
    protected fun cameraSays(text: String, seconds: Int = 10): String = await("the camera to say \"$text\"", seconds) {
        // The piece after the last newline is either an unfinished line or empty, so it is
        // dropped.
        val lines = log.readText().substring(logStart.toInt()).lines().dropLast(1)
        lines.indexOfFirst { text in it }.takeIf { it >= 0 }?.let { found ->
            logStart += lines.take(found + 1).sumOf { it.toByteArray().size + 1 }
            lines[found]
        }
    }

    protected fun login() = assertEquals(true, push("isLogged").arguments)

    protected fun connect(uid: String = "CAM-1") {
        login()
        assertEquals(true, call("connectDevice", mapOf("uid" to uid)))
    }

    /** Creates the platform view and makes its surface available, as Flutter's compositor does. */
    protected fun showSurface() {
        val factory = activity.get().flutterEngine!!.platformViewsController.registry.getFactory(MainActivity.VIEW_TYPE)!!
        val texture = (factory.create(activity.get(), 0, null).getView() as FrameLayout).getChildAt(0) as TextureView
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
    }

    protected fun editCamera(edit: (String) -> String) = writeCamera(edit(camera.readText()))

    /** Replaces the camera file at once, so that the stand-in never reads half of it. */
    private fun writeCamera(text: String) {
        // next.txt is written in the same directory, so the move is a rename within one file
        // system, as ATOMIC_MOVE requires.
        val next = File(camera.parentFile, "next.txt").apply { writeText(text) }
        Files.move(next.toPath(), camera.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
