/*
 * Bridges a Flutter method channel to the LindTunnel camera library in both directions. Flutter
 * calls enter through sendMethodMessage, pass through a rendezvous channel, and are handled one at
 * a time by a single consumer coroutine. That coroutine dispatches on the method name to
 * CameraController and its services and posts each reply on the main thread. In the other
 * direction, tunnel events set a login flag that gates a five-second device poll, and changes to
 * the flag or to the device list are pushed to Flutter with invokeMethod.
 */
package com.drarono.android.lindkan.module.tunnel

import com.drarono.android.lindkan.data.MethodMessage
import com.drarono.android.lindkan.module.tunnel.camera.CameraController
import com.drarono.lindtunnel.LindTunnel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update

class TunnelServer(
    private val viewModelScope: CoroutineScope,
    private val methodChannel: MethodChannel,
    private val devicePassword: String
) : LindTunnel.ReceiveEventListener {
    /**
     * The channel has no buffer, so each send suspends until the loop in initChannel receives it.
     * Waiting calls therefore sit as suspended coroutines in viewModelScope, not in a queue.
     */
    private val channel = Channel<MethodMessage>(Channel.RENDEZVOUS)

    /**
     * Starts false and is changed only by onReceiveEvent. It answers isLogged and decides whether
     * the poll queries devices.
     */
    private val loginStatus: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * queryCamera replaces the whole list each time. A StateFlow emits only when the new list is
     * unequal to the old one, so polling an unchanged list sends nothing to Flutter.
     */
    private val cameraList: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    /**
     * This is public and reassignable, and each handler reads it at call time, so a replacement
     * takes effect from the next call.
     */
    var cameraController: CameraController = CameraController(viewModelScope, methodChannel)

    init {
        // Both collectors subscribe before LindTunnel.initialize. Their drop(1) then skips the
        // initial false and empty list rather than a real event delivered during initialization.
        initChannel()
        initCollect()
        LindTunnel.initialize(
            LindTunnel.Config(this),
            "TEST"
        )
        // Polling starts only after the library is initialized.
        initQueryCamera()
    }

    /**
     * Returns at once. The reply reaches Flutter later, through the result carried in the message.
     */
    fun sendMethodMessage(message: MethodMessage) {
        viewModelScope.launch {
            channel.send(message)
        }
    }

    /**
     * Each branch answers exactly once. A missing argument gets success(false), except in
     * getPlaybackList, and an unknown method gets success(null) rather than notImplemented.
     */
    private suspend fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connectDevice" -> {
                val data = call.argument<String>("uid")
                if (data == null) {
                    result.success(false)
                    return
                }
                // The same devicePassword, fixed at construction, is used for every connection.
                val res = cameraController.connectCamera(data, devicePassword)
                result.success(res)
            }

            "isLogged" -> {
                result.success(loginStatus.value)
            }

            "refreshDht" -> {
                cameraController.dhtService.refreshDht()
                result.success(null)
            }

            "disconnectDevice" -> {
                cameraController.disconnectCamera()
                result.success(null)
            }

            "cancelConnectDevice" -> {
                // This branch does the same as disconnectDevice. Because the loop handles one call
                // at a time, it runs only after any earlier connectDevice call has returned.
                cameraController.disconnectCamera()
                result.success(null)
            }

            "startVideo" -> {
                result.success(cameraController.startVideo())
            }

            "stopVideo" -> {
                cameraController.stopVideo()
                result.success(null)
            }

            "startSpeak" -> {
                result.success(cameraController.startSpeak())
            }

            "stopSpeak" -> {
                cameraController.stopSpeak()
                result.success(null)
            }

            "turnLeft" -> {
                cameraController.ptzService.turnLeft()
                result.success(null)
            }

            "turnRight" -> {
                cameraController.ptzService.turnRight()
                result.success(null)
            }

            "turnUp" -> {
                cameraController.ptzService.turnUp()
                result.success(null)
            }

            "turnDown" -> {
                cameraController.ptzService.turnDown()
                result.success(null)
            }

            "turnStop" -> {
                cameraController.ptzService.turnStop()
                result.success(null)
            }

            "startRecord" -> {
                result.success(cameraController.startRecord())
            }

            "stopRecord" -> {
                cameraController.stopRecord()
                result.success(null)
            }

            "getMusicList" -> {
                result.success(cameraController.musicService.getMusicList())
            }

            "setMusicPlayList" -> {
                val ids = call.argument<ArrayList<Int>>("ids")
                val favorite = call.argument<Int>("favorite")
                if (ids == null || favorite == null) {
                    result.success(false)
                    return
                }
                result.success(cameraController.musicService.setMusicPlayList(ids, favorite))
            }

            "setMusicPlayMode" -> {
                val data = call.argument<Int>("playMode")
                if (data == null) {
                    result.success(false)
                    return
                }
                result.success(cameraController.musicService.setMusicPlayMode(data))
            }

            "getMusicStatus" -> {
                result.success(cameraController.musicService.getMusicStatus())
            }

            "setFavoriteMusic" -> {
                val ids = call.argument<ArrayList<Int>>("ids")
                if (ids == null) {
                    result.success(false)
                    return
                }
                result.success(cameraController.musicService.setFavoriteMusic(ids))
            }

            "startMusic" -> {
                val id = call.argument<Int>("id")
                if (id == null) {
                    result.success(false)
                    return
                }
                result.success(cameraController.musicService.startMusic(id))
            }

            "pauseMusic" -> {
                result.success(cameraController.musicService.pauseMusic())
            }

            "resumeMusic" -> {
                result.success(cameraController.musicService.resumeMusic())
            }

            "stopMusic" -> {
                result.success(cameraController.musicService.stopMusic())
            }

            "startPlayback" -> {
                val eventType = call.argument<Int>("eventType")
                val eventTs = call.argument<Int>("eventTs")
                if (eventType == null || eventTs == null) {
                    result.success(false)
                    return
                }
                result.success(cameraController.startPlayback(eventType, eventTs))
            }

            "resumePlayback" -> {
                result.success(cameraController.playbackService.resumePlayback())
            }

            "pausePlayback" -> {
                result.success(cameraController.playbackService.pausePlayback())
            }

            "stopPlayback" -> {
                cameraController.stopPlayback()
                result.success(null)
            }

            "getPlaybackList" -> {
                val dateString = call.argument<String>("dateString")
                // Unlike the other argument checks, a missing date is answered with null instead
                // of false.
                if (dateString == null) {
                    result.success(null)
                    return
                }
                result.success(cameraController.playbackService.getPlaybackList(dateString))
            }


            else -> {
                result.success(null)
            }
        }
    }

    private fun initChannel() {
        viewModelScope.launch(Dispatchers.Default) {
            // A call that suspends inside onMethodCall holds back every later call until it
            // returns. Replies go back on the main thread, the only one the embedding takes them
            // on.
            for (call in channel) {
                onMethodCall(call.call, object : MethodChannel.Result {
                    override fun success(result: Any?) { viewModelScope.launch(Dispatchers.Main) { call.result.success(result) } }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { viewModelScope.launch(Dispatchers.Main) { call.result.error(errorCode, errorMessage, errorDetails) } }
                    override fun notImplemented() { viewModelScope.launch(Dispatchers.Main) { call.result.notImplemented() } }
                })
            }
        }
    }

    private fun initCollect() {
        // With UNDISPATCHED on both levels, each collector runs up to its first suspension inside
        // collect before initCollect returns. That makes both subscriptions live before the init
        // block continues.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            launch(start = CoroutineStart.UNDISPATCHED) {
                // drop(1) skips the value current at subscription, so Flutter hears only changes.
                // Repeated LOGIN events set an equal value, so they produce at most one notice.
                loginStatus.drop(1).collect {
                    methodChannel.invokeMethod("isLogged", it)
                }
            }

            launch(start = CoroutineStart.UNDISPATCHED) {
                cameraList.drop(1).collect {
                    println("@@ deviceList = ${it.size}")
                    methodChannel.invokeMethod("deviceList", it)
                }
            }
        }
    }

    // Polls the device list every 5 seconds while logged in.
    private fun initQueryCamera() {
        // The loop ends only when viewModelScope is cancelled. Login is checked on each pass, so
        // the first query after a login can wait up to five seconds.
        viewModelScope.launch(Dispatchers.Default) {
            while (true) {
                if (loginStatus.value) {
                    queryCamera()
                }
                delay(5000)
            }
        }
    }

    private suspend fun queryCamera() {
        // Builds a 32-slot result buffer, each slot filled with an empty string, for queryDevice
        // to write device ids into.
        val array = arrayOf<String>().toMutableList().apply {
            for (i in 1..32) {
                add("")
            }
        }.toTypedArray()
        // The cast reuses the same array, so whatever the library writes is read back below. The
        // returned count says how many leading slots to take.
        val sum = LindTunnel.queryDevice(array as Array<String?>, 32)
        // For example, a count of 3 publishes slots 0 to 2, while 0 or a negative value publishes
        // an empty list.
        if (sum > 0) {
            val dids = mutableListOf<String>()
            for (i in 0 until sum) {
                dids.add(array[i])
            }
            cameraList.update { dids }
        } else {
            cameraList.update { emptyList() }
        }
    }

    /**
     * Login and logout only set the flag; the collectors in initCollect notify Flutter. A session
     * disconnect is sent to Flutter directly on the main thread. Other messages and both byte
     * arrays are ignored, and the result is always 0.
     */
    override fun onReceiveEvent(msg: LindTunnel.Message, ext1: ByteArray, ext2: ByteArray): Int {
        when(msg) {
            LindTunnel.Message.LDT_MSG_LOGIN -> {
                loginStatus.update { true }
            }

            LindTunnel.Message.LDT_MSG_LOGOUT -> {
                loginStatus.update { false }
            }

            LindTunnel.Message.LDT_MSG_SESSION_DISCONNECT -> {
                viewModelScope.launch(Dispatchers.Main) {
                    methodChannel.invokeMethod("deviceDisconnect", null)
                }
            }
            else -> {}
        }
        return 0
    }
}
