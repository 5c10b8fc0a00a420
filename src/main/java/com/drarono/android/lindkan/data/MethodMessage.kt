/*
 * Pairs a Flutter method-channel call with the result object used to answer it.
 */
package com.drarono.android.lindkan.data

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

data class MethodMessage(val call: MethodCall, val result: MethodChannel.Result)
