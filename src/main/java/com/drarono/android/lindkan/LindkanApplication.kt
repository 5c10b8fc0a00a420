/*
 * Application subclass that builds the app-wide dependency container once, when the process
 * starts.
 */
package com.drarono.android.lindkan

import android.app.Application
import com.drarono.android.lindkan.data.AppContainer
import com.drarono.android.lindkan.data.AppContainerImpl

/**
 * 集中外部依赖
 */
class LindkanApplication : Application() {

    lateinit var container: AppContainer// 集中外部依赖

    override fun onCreate() {
        super.onCreate()
        // container is lateinit, so reading it before onCreate runs throws.
        container = AppContainerImpl(this)
    }
}
