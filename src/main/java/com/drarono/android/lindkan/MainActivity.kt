/*
 * Joins Flutter's method channel to a TunnelServer and registers the video platform view. Every
 * Dart call is wrapped with its result in a MethodMessage and handed to the server, which must
 * answer that result itself. Surface events from the view go to the server's camera controller
 * through coroutines in viewModelScope. tunnelServer is assigned in configureFlutterEngine before
 * either handler is registered, so both can use it. onDestroy cancels the scope, so pending
 * surface updates stop with the activity.
 */
package com.drarono.android.lindkan

import android.view.Surface
import com.drarono.android.lindkan.data.MethodMessage
import com.drarono.android.lindkan.module.surface.FlutterSurfaceFactory
import com.drarono.android.lindkan.module.surface.SurfaceListener
import com.drarono.android.lindkan.module.tunnel.TunnelServer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 启动入口：连接Flutter的MethodChannel与TunnelServer，并注册视频的platformView
 */
class MainActivity : FlutterActivity() {
    /**
     * The Dart side and the harnesses look up the channel and the view factory by these exact
     * strings.
     */
    companion object {
        const val CHANNEL = "lindkan/tunnel"
        const val VIEW_TYPE = "lindkan/surface"
    }

    // TunnelServer 和 CameraController 所用的 viewModelScope
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This is set only in configureFlutterEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tunnelServer: TunnelServer

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        tunnelServer = TunnelServer(viewModelScope, methodChannel, getString(R.string.device_password))
        // The handler does not answer here; the result travels inside the MethodMessage, and the
        // server answers it.
        methodChannel.setMethodCallHandler { call, result ->
            tunnelServer.sendMethodMessage(MethodMessage(call, result))
        }
        flutterEngine.platformViewsController.registry.registerViewFactory(
            VIEW_TYPE,
            FlutterSurfaceFactory(object : SurfaceListener() {
                override fun surfaceCreate(surface: Surface) = setSurface(surface)

                // The new width and height are dropped; only the surface is passed on again.
                override fun surfaceChanged(surface: Surface, width: Int, height: Int) = setSurface(surface)

                // Null tells the controller to let go of the surface that is being destroyed.
                override fun surfaceDestroy(surface: Surface) = setSurface(null)
            })
        )
    }

    private fun setSurface(surface: Surface?) {
        // The call runs on Dispatchers.Main inside viewModelScope, so nothing launched here runs
        // after onDestroy cancels the scope.
        viewModelScope.launch { tunnelServer.cameraController.setSurface(surface) }
    }

    override fun onDestroy() {
        // The scope is cancelled before the engine is torn down in super.onDestroy.
        viewModelScope.cancel()
        super.onDestroy()
    }
}
