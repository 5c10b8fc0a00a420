// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. Method calls travel as MethodCall objects, with no codec.
package io.flutter.plugin.common

/**
 * Carries method calls between the app's channels and the Dart side.
 */
interface BinaryMessenger {
    fun send(channel: String, call: MethodCall)

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
