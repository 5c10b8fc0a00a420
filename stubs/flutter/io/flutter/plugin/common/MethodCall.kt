// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses.
package io.flutter.plugin.common

/**
 * argument gives null here when the arguments are not a map, while Flutter's MethodCall throws
 * ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * The value under key when the arguments are a map, else null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
