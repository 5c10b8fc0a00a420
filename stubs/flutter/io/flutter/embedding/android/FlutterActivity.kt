// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. onCreate makes the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty in this stub, while Flutter's FlutterActivity registers the app's generated plugins on
     * the engine here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
