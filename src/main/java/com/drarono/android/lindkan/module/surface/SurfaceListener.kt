/*
 * Callbacks a FlutterSurface uses to report when a surface is created, resized or destroyed.
 */
package com.drarono.android.lindkan.module.surface

import android.view.Surface

abstract class SurfaceListener {
    abstract fun surfaceCreate(surface: Surface)

    abstract fun surfaceChanged(surface: Surface, width: Int, height: Int)

    abstract fun surfaceDestroy(surface: Surface)
}
