/*
 * Exposes a native tunnel library to Kotlin through a companion object of thin wrappers, each
 * forwarding to a private external function. Most calls that wait, such as cleanup, connecting,
 * querying, channel-group setup, waiting and receiving, are moved onto Dispatchers.IO with
 * withContext. sendIOCtrl and receiveVideo instead call native code directly on the caller's
 * thread. The wrappers supply fixed timeouts, so callers never pass one. The nested enums and data
 * classes carry codes and settings between Kotlin and native code, and raw integers are converted
 * back to enum entries on demand.
 */
package com.drarono.lindtunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LindTunnel {
    companion object {

        /**
         * Being const, the value is inlined at each use site; nothing in this class reads it.
         */
        const val LDT_PKG_MAX_SIZE: Int = 1280 // 数据包分包限制大小

        // 默认等待响应时间（ms）
        private const val WAIT_RESP_TIMEOUT: Int = 5000

        // 接收音视频数据超时时间（ms）
        private const val RECEIVE_TIMEOUT_MS: Int = 200

        /**
         * Runs once, on first use of the companion, so the libraries are loaded before any
         * external function below is invoked; a library that cannot be found makes
         * System.loadLibrary throw UnsatisfiedLinkError, and the companion then fails to
         * initialize.
         */
        init {
            System.loadLibrary("ldutils")
            System.loadLibrary("ldfec")
            System.loadLibrary("ldnet")
            System.loadLibrary("ldzcfg")
            System.loadLibrary("ldtunnel")
            System.loadLibrary("native_lindtunnel")
        }

        /**
         * Synchronous: the whole Config, listener included, is passed straight to native code, and
         * the Int result is returned unchanged.
         */
        fun initialize(
            config: Config,
            license_key: String
        ): Int {
            return nInitialize(config, license_key)
        }

        private external fun nInitialize(
            config: Config,
            license_key: String
        ): Int

        /**
         * Switching to the IO dispatcher keeps the native teardown off the suspending caller's
         * thread.
         */
        suspend fun cleanup() {
            return withContext(Dispatchers.IO) {
                nCleanup()
            }
        }

        private external fun nCleanup()

        suspend fun queryDevice(
            uidArray: Array<String?>?,
            imax: Int
        ): Int {
            return withContext(Dispatchers.IO) {
                nQueryDevice(uidArray, imax)
            }
        }

        private external fun nQueryDevice(
            uidArray: Array<String?>?,
            imax: Int
        ): Int

        /**
         * The wait is always WAIT_RESP_TIMEOUT (5000 ms), not Config.timeoutMs.
         */
        suspend fun connectDevice(
            uid: String?,
            psw: String?
        ): Int {
            return withContext(Dispatchers.IO) {
                nConnectDevice(uid, psw, WAIT_RESP_TIMEOUT)
            }
        }

        private external fun nConnectDevice(
            uid: String?,
            psw: String?,
            timeoutMs: Int
        ): Int

        suspend fun disconnectDevice(sid: Int) {
            return withContext(Dispatchers.IO) {
                nDisconnectDevice(sid)
            }
        }

        private external fun nDisconnectDevice(sid : Int)

        /**
         * A null config is forwarded as null.
         */
        suspend fun createChannelGroup(
            sid: Int,
            config: ChannelGroupCfg?
        ): Int {
            return withContext(Dispatchers.IO) {
                nCreateChannelGroup(sid, config)
            }
        }

        private external fun nCreateChannelGroup(
            sid: Int,
            config: ChannelGroupCfg?
        ): Int

        suspend fun destroyChannelGroup(
            sid: Int,
            gid: Int
        ) {
            return withContext(Dispatchers.IO) {
                nDestroyChannelGroup(sid, gid)
            }
        }

        private external fun nDestroyChannelGroup(
            sid: Int,
            gid: Int
        )

        /**
         * Unlike the other transfer calls, this is not a suspend function and switches no
         * dispatcher, so the native send runs on whichever thread calls it.
         */
        fun sendIOCtrl(
            sid: Int,
            gid: Int,
            cmd: Int,
            data: ByteArray,
            size: Int
        ): Int {
            return nSendIOCtrl(sid, gid, cmd, data, size)
        }

        private external fun nSendIOCtrl(
            sid: Int,
            gid: Int,
            cmd: Int,
            data: ByteArray,
            size: Int
        ): Int

        /**
         * size is an IntArray, which lets native code write a value back into it; the wait is
         * fixed at WAIT_RESP_TIMEOUT.
         */
        suspend fun waitResponse(
            sid: Int,
            gid: Int,
            cmd: Int,
            data: ByteArray?,
            size: IntArray?
        ): Int {
            return withContext(Dispatchers.IO) {
                nWaitResponse(sid, gid, cmd, data, size, WAIT_RESP_TIMEOUT)
            }
        }

        private external fun nWaitResponse(
            sid: Int,
            gid: Int,
            cmd: Int,
            data: ByteArray?,
            size: IntArray?,
            timeoutMs: Int
        ): Int

        /**
         * Same shape as waitResponse, except cmd is also an IntArray rather than a fixed input;
         * the same 5000 ms timeout applies.
         */
        suspend fun receiveIOCtrl(
            sid: Int,
            gid: Int,
            cmd: IntArray?,
            data: ByteArray?,
            size: IntArray?
        ): Int {
            return withContext(Dispatchers.IO) {
                nReceiveIOCtrl(sid, gid, cmd, data, size, WAIT_RESP_TIMEOUT)
            }
        }

        private external fun nReceiveIOCtrl(
            sid: Int,
            gid: Int,
            cmd: IntArray?,
            data: ByteArray?,
            size: IntArray?,
            timeoutMs: Int
        ): Int

        /**
         * Uses the short RECEIVE_TIMEOUT_MS of 200 ms instead of the 5000 ms response timeout.
         */
        suspend fun receiveAudio(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: IntArray?
        ): Int {
            return withContext(Dispatchers.IO) {
                nReceiveAudio(sid, gid, format, data, size, RECEIVE_TIMEOUT_MS)
            }
        }

        private external fun nReceiveAudio(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: IntArray?,
            timeoutMs: Int
        ): Int

        private external fun nReceiveVideo(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: IntArray?,
            timeoutMs: Int
        ): Int

        // 直接在调用方线程上接收，不切换到 IO 调度器
        suspend fun receiveVideo(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: IntArray?
        ): Int {
            // Although the function is declared suspend, the body has no suspension point, so the
            // native call occupies the current thread for its whole duration, with the 200 ms
            // timeout passed in.
            return nReceiveVideo(sid, gid, format, data, size, RECEIVE_TIMEOUT_MS)
        }

        /**
         * Here size is a plain Int input, unlike the IntArray used by the receive calls.
         */
        suspend fun sendAudio(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: Int
        ): Int {
            return withContext(Dispatchers.IO) {
                nSendAudio(sid, gid, format, data, size)
            }
        }

        private external fun nSendAudio(
            sid: Int,
            gid: Int,
            format: AvFrameFormat?,
            data: ByteArray?,
            size: Int
        ): Int
    }

    enum class Message(val value: Int) {
        LDT_MSG_UNKNOWN(0x00),
        LDT_MSG_LOGIN(0x01),
        LDT_MSG_LOGOUT(0x02),
        LDT_MSG_SESSION_CONNECT(0x03),
        LDT_MSG_SESSION_DISCONNECT(0x04),
        LDT_MSG_CHANNEL_GROUP_CREATED(0x05),
        LDT_MSG_CHANNEL_GROUP_DESTROY(0x06),
        LDT_MSG_SESSION_BITRATE(0x07);

        companion object {
            /**
             * Linear search over the entries: 0x05 yields LDT_MSG_CHANNEL_GROUP_CREATED, while a
             * code with no entry, such as 0x08, makes first throw NoSuchElementException.
             */
            fun fromInt(value: Int) = Message.values().first { it.value == value }
        }
    }

    /**
     * The Int returned here is what Config.receiveEvent hands back.
     */
    interface ReceiveEventListener {
        fun onReceiveEvent(msg: Message, ext1: ByteArray, ext2: ByteArray): Int
    }

    /**
     * Because eventListener is private, it is reachable only through receiveEvent; as a data-class
     * property it still takes part in equals and toString.
     */
    data class Config(
        private val eventListener: ReceiveEventListener?,
        val maxSession: Int = 4,        // 支持的会话数量（默认4）
        val timeoutMs: Int = 5000       // 超时
    ) {
        /**
         * Nothing in Kotlin calls this, hence the suppression.
         */
        @Suppress("unused")
        private fun receiveEvent(
            msg: Int,
            ext1: ByteArray,
            ext2: ByteArray
        ): Int {
            // Message.fromInt runs before the listener is consulted, so an unknown msg throws even
            // when no listener is set; with a null listener the result is 0.
            return eventListener?.onReceiveEvent(Message.fromInt(msg), ext1, ext2) ?: 0
        }
    }

    // 音视频编码格式
    enum class CodecFormat(val value: UInt) {
        LDT_CODEC_VIDEO_H264(0x0000U),
        LDT_CODEC_VIDEO_H265(0x0001U),
        LDT_CODEC_AUDIO_PCM(0x0080U),
        LDT_CODEC_AUDIO_AAC_ADTS(0x0081U),
        LDT_CODEC_AUDIO_MP3(0x0083U);

        companion object {
            /**
             * Matches on the UInt value: 0x0081U gives LDT_CODEC_AUDIO_AAC_ADTS, and an unmatched
             * value such as 0x0082U throws NoSuchElementException.
             */
            fun fromUInt(value: UInt): CodecFormat {
                return values().first { it.value == value }
            }
        }
    }

    // 帧数据格式
    enum class FrameFormat(val value: UInt) {
        LDT_FRAME_FORMAT_RAW(0U),
        LDT_FRAME_FORMAT_ES(1U),
        LDT_FRAME_FORMAT_ES_I(2U),
        LDT_FRAME_FORMAT_SPSPPS(3U);

        companion object {
            /**
             * Same lookup as CodecFormat.fromUInt over 0U to 3U; any other value throws.
             */
            fun fromUInt(value: UInt): FrameFormat {
                return values().first { it.value == value }
            }
        }
    }

    /**
     * Stores raw UInt ids rather than enum entries behind a private primary constructor.
     */
    data class AvFrameFormat private constructor(
        private val codecFormatID: UInt, // 编码格式（CodecFormat）
        private val frameFormatID: UInt, // 帧格式（FrameFormat）
        val timestamp: Int,              // 时间戳
        val flag: Int                    // 标志（如关键帧标识）
    ) {
        /**
         * Builds the ids from the value field of each enum entry.
         */
        constructor(codec: CodecFormat, format: FrameFormat, timestamp: Int, flag: Int) : this(
            codec.value,
            format.value,
            timestamp,
            flag
        )

        /**
         * Converts the stored ids back on every call, so an id with no matching entry throws
         * NoSuchElementException at that point rather than at construction.
         */
        fun getCodec() = CodecFormat.fromUInt(codecFormatID)
        fun getFormat() = FrameFormat.fromUInt(frameFormatID)
    }

    /**
     * Every field defaults to 0, so ChannelGroupCfg() sends zero for each setting.
     */
    data class ChannelGroupCfg(
        val mediaRdt: Int = 0,                    // 媒体数据是否采用可靠传输
        val ioChannelFormat: Int = 0,             // IO数据格式
        val ioChannelCacheCount: Int = 0,         // IO通道缓存队列长度
        val vChannelCacheFrameCount: Int = 0,     // 视频通道缓存队列长度（帧数量）
        val aChannelCacheFrameCount: Int = 0,     // 音频通道缓存队列长度（帧数量）
        val rawChannelCacheSize: Int = 0          // 裸流数据通道缓存大小（字节）
    )
}
