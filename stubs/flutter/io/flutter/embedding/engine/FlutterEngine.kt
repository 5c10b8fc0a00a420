// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
