/*
 * Immutable value holding two integer ids and a connected flag; equality compares all three.
 */
package com.drarono.android.lindkan.module.tunnel.camera

data class ConnectionStatus(val sid: Int, val gid: Int, val isConnected: Boolean)
