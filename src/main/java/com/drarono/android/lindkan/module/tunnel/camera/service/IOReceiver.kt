/*
 * Pairs an IO control command with a service implementing its handler.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import com.drarono.ipcamera_ctrl.IOCtrlCmd

data class IOReceiver(
    val cmd: IOCtrlCmd,
    val service: BaseService
)
