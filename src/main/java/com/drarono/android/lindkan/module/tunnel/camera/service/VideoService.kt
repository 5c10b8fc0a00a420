/*
 * Controls the video stream of a camera reached through a LindTunnel session. The constructor
 * launches a coroutine in the given scope that copies each value of the shared connection status
 * flow into a private field, and every other method reads sid, gid and isConnected from that copy.
 * startVideo first asks the device for its video format and turns the reply into a MIME type and a
 * MediaFormat for MediaCodec. It then sends the start request and waits for the device's result.
 * stopVideo sends a stop request without waiting for a reply.
 */
package com.drarono.android.lindkan.module.tunnel.camera.service

import android.media.MediaFormat
import android.os.Build

import com.drarono.android.lindkan.module.tunnel.camera.ConnectionStatus
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.ipcamera_ctrl.IOCtrlGetVFmtResp
import com.drarono.ipcamera_ctrl.IOCtrlResponse
import com.drarono.ipcamera_ctrl.IOCtrlVideoStartReq
import com.drarono.lindtunnel.LindTunnel
import com.drarono.lindtunnel.LindTunnel.AvFrameFormat
import com.drarono.lindtunnel.LindTunnel.CodecFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 *描述：视频服务控制类
 */
class VideoService(viewModelScope: CoroutineScope, connectionStatus: MutableStateFlow<ConnectionStatus>) :
    BaseService() {

    /**
     * Placeholder with -1 ids and not connected; until the flow emits, every call returns false or
     * -1.
     */
    private var connectionStatus = ConnectionStatus(-1, -1, false)
    /**
     * Set only after a format reply is parsed; reading it earlier throws because it is lateinit.
     */
    lateinit var mediaFormat: MediaFormat
    lateinit var mime: String

    init {
        viewModelScope.launch {
            connectionStatus.collect {
                this@VideoService.connectionStatus = it
            }
        }
    }

    /**
     * The format query runs first, so no start request is sent if it fails.
     */
    suspend fun startVideo(): Boolean {
        if(!getVideoFormat())
        {
            return false
        }
        return startVideoStream()
    }
    fun stopVideo(){
        stopVideoStream()
    }

    override suspend fun onReceiveIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        //视频控制指令在视频流初始化前独立处理，此处不处理回调
    }

    /**
     * When disconnected this returns -1 without touching the tunnel; otherwise it returns
     * LindTunnel's own result.
     */
    suspend fun receiveVideo(format: AvFrameFormat, data: ByteArray, size: IntArray): Int {
        return if (connectionStatus.isConnected) {
            LindTunnel.receiveVideo(connectionStatus.sid, connectionStatus.gid, format, data, size)
        } else {
            -1
        }
    }
    private suspend fun getVideoFormat(): Boolean
    {
        if (!connectionStatus.isConnected) return false
        val req = IOCtrlVideoStartReq(0u)
        // The buffer is sized to the format response, and the size array passes that capacity to
        // waitResponse.
        val respArr = ByteArray(IOCtrlGetVFmtResp.size)
        val size = intArrayOf(IOCtrlGetVFmtResp.size)
        val cid = LindTunnel.sendIOCtrl(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_GET_VIDEO_FMT_REQ.value,
            req.toByteArray(),
            req.size
        )

        // A negative id means the send failed, so there is no reply to wait for.
        if (cid < 0) {
            return false
        }

        val ret = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_GET_VIDEO_FMT_RESP.value,
            respArr,
            size
        )
        if (ret < 0) {
            println("@@ ret = $ret")
            return false
        }
        val resp: IOCtrlGetVFmtResp = IOCtrlGetVFmtResp.fromByteArray(respArr)

        // 将 LdtCodecFmt 转换为 MIME 类型, 提供给MediaCodec
        val mime = when (resp.codec) {
            // For example, an H.265 reply gives video/hevc; any other codec falls back to
            // video/avc.
            CodecFormat.LDT_CODEC_VIDEO_H265 -> MediaFormat.MIMETYPE_VIDEO_HEVC
            else -> MediaFormat.MIMETYPE_VIDEO_AVC // 默认使用H.264
        }
        this@VideoService.mime = mime

        // The size is fixed at 640x480 whatever the device reports.
        val format = MediaFormat.createVideoFormat(mime, 640, 480)
        this@VideoService.mediaFormat = format
        // 设置低延迟模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // KEY_LOW_LATENCY exists only from API 30, so older devices skip it.
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        return true
    }

    private suspend fun startVideoStream() : Boolean
    {
        if (!connectionStatus.isConnected) return false
        val req = IOCtrlVideoStartReq(0u)
        val respArr = ByteArray(IOCtrlResponse.size)
        val size = intArrayOf(IOCtrlResponse.size)
        val cid = LindTunnel.sendIOCtrl(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_VIDEO_START_REQ.value,
            req.toByteArray(),
            req.size
        )

        if (cid < 0) {
            return false
        }

        val ret = LindTunnel.waitResponse(
            connectionStatus.sid,
            connectionStatus.gid,
            IOCtrlCmd.LDT_IOCTRL_IPC_VIDEO_START_RESP.value,
            respArr,
            size
        )
        // Success needs both a non-negative wait result and a non-negative result code from the
        // device.
        if (ret >= 0) {
            val resp: IOCtrlResponse = IOCtrlResponse.fromByteArray(respArr)

            if (resp.result >= 0) {
                return true
            }
        }
        return false
    }
    /**
     * The send result is ignored, and nothing is sent while disconnected.
     */
    private fun stopVideoStream()
    {
        if (connectionStatus.isConnected) {
            val req = IOCtrlVideoStartReq(0u)
            LindTunnel.sendIOCtrl(
                connectionStatus.sid,
                connectionStatus.gid,
                IOCtrlCmd.LDT_IOCTRL_IPC_VIDEO_STOP_REQ.value,
                req.toByteArray(),
                req.size
            )
        }
    }


}
