/*
 * Platform view factory that gives each FlutterSurface it creates the one listener it was built
 * with. StandardMessageCodec decodes the creation args, which are passed on unchanged.
 */
package com.drarono.android.lindkan.module.surface

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterSurfaceFactory(private val listener: SurfaceListener) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return FlutterSurface(context, viewId, args, listener)
    }
}
