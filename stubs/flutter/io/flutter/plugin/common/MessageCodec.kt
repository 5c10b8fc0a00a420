// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. Nothing is encoded: messages pass as objects.
package io.flutter.plugin.common

interface MessageCodec<T>
