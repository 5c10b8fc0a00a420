// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses.
package io.flutter.plugin.platform

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
