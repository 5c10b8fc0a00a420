/*
 * Wraps a TextureView in a FrameLayout and hands that layout to Flutter as a platform view,
 * passing surface lifecycle events on to a SurfaceListener. When the texture becomes available, it
 * builds a Surface around it. It reuses that same Surface for the size-change and destroy
 * callbacks, so those callbacks rely on availability having come first. SurfaceHolder callbacks
 * are forwarded too, but they pass the holder's own surface instead.
 */
package com.drarono.android.lindkan.module.surface

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

/**
 * platformView 管理textureView，不做其他事情
 * surface的创建与销毁放到外部
 */
class FlutterSurface(
    context: Context,
    viewId: Int,
    args: Any?,
    private val listener: SurfaceListener,
) : PlatformView, SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    private val frameLayout=FrameLayout(context)
    private val textureView=TextureView(context)
    init {
        // Registering this object here routes the TextureView's texture callbacks to the methods
        // below.
        textureView.surfaceTextureListener=this
        frameLayout.addView(textureView)
    }

    private lateinit var surface: Surface

    // 首次 surfaceCreated 回调被忽略
    private var isFirst = true

    override fun getView(): View? {
        return frameLayout
    }

    override fun dispose() {}

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (isFirst) {
            isFirst = false
            return
        }
        listener.surfaceCreate(holder.surface)

    }


    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        listener.surfaceChanged(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // 无需处理
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        listener.surfaceCreate(surface)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        listener.surfaceChanged(surface, width, height)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        listener.surfaceDestroy(surface)
        // Returning true lets the TextureView release the SurfaceTexture itself once the listener
        // has been told.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

    }
}
