/*
 * Container implementation that keeps the application Context and declares no members.
 */
package com.drarono.android.lindkan.data

import android.content.Context

class AppContainerImpl(private val applicationContext: Context) : AppContainer {
}
