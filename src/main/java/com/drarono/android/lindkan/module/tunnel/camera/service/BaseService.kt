/*
 * Declares the handler a service implements to receive an IO control command together with its
 * payload bytes and size.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.ipcamera_ctrl.IOCtrlCmd

abstract class BaseService {

    /**
     * 在协程内被调用
     */
    abstract suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int)
}
