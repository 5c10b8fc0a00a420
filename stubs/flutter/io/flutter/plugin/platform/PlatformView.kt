// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
