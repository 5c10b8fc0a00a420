// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. It joins the app's channels to the Dart side: the Dart side's calls go
// to the channel's handler through handleMessageFromDart, and the app's calls go to dartSide.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    private val pending = mutableListOf<Pair<String, MethodCall>>()

    /**
     * The Dart side: receives each call the app makes on a channel. Calls made before it is set
     * wait for it, as Flutter buffers messages to a channel that has no Dart listener yet.
     */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null
        set(value) = synchronized(pending) {
            field = value
            if (value != null) pending.forEach { value(it.first, it.second) }
            pending.clear()
        }

    override fun send(channel: String, call: MethodCall) = synchronized(pending) {
        dartSide?.invoke(channel, call) ?: pending.add(channel to call).let {}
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
