/*
 * Holds one temperature and humidity reading; data class equality compares both values.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

data class DhtStatus(
    val temperature: Float,
    val humidity: Float
)
