/*
 * Wraps a CameraController as a two-argument function, so its registerIOCmd can be passed where a
 * Function2 is expected.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import com.drarono.android.lindkan.module.tunnel.camera.service.BaseService
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CameraControllerPlaybackServiceRef(boundReceiver: Any?) :
    FunctionReferenceImpl(
        2,
        boundReceiver,
        CameraController::class.java,
        "registerIOCmd",
        "registerIOCmd(Lcom/drarono/ipcamera_ctrl/IOCtrlCmd;Lcom/drarono/android/lindkan/module/tunnel/camera/service/BaseService;)V",
        0,
    ),
    Function2<IOCtrlCmd, BaseService, Any?> {
    /**
     * Casts the bound receiver and forwards both arguments. A receiver that is not a
     * CameraController throws ClassCastException.
     */
    override fun invoke(p1: IOCtrlCmd, p2: BaseService) {
        (receiver as CameraController).registerIOCmd(p1, p2)
    }
}
