// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. It joins the app's channels to the Dart side: the Dart side's calls go
// to the channel's handler through handleMessageFromDart, and the app's calls go to dartSide.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * The Dart side: receives each call the app makes on a channel. Calls made before it is set
     * are dropped, as Flutter drops messages to a channel with no Dart listener.
     */
    @Volatile
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

    override fun send(channel: String, call: MethodCall) {
        dartSide?.invoke(channel, call)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * A call from the Dart side; a channel with no handler answers notImplemented.
     */
    fun handleMessageFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
