/*
 * Wraps the controller's registerIOCmd in a handler property of type (IOCtrlCmd, BaseService) ->
 * Unit, which passes both arguments straight through on every call.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import com.drarono.android.lindkan.module.tunnel.camera.service.BaseService
import com.drarono.ipcamera_ctrl.IOCtrlCmd

private class MusicServiceRegistrar(
    private val controller: CameraController
) {

    val handler: (IOCtrlCmd, BaseService) -> Unit =
        controller::registerIOCmd
}
