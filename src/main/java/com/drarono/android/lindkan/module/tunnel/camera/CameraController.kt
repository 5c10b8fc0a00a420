/*
 * Drives one camera session over the tunnel for a Flutter method channel: it connects and
 * disconnects the device, runs one IO-command receive loop that routes each command to the
 * services registered for it, and runs producer and consumer coroutine pairs for live video,
 * talk-back audio, microphone upload and recorded playback. Live video and playback share one
 * MediaCodec, and talk-back and playback share one FFCodec decoder handle and AudioTrack, so
 * starting one of a pair stops the other first, except startSpeak, which refuses while playback
 * audio runs. Each start method brings up the tunnel service, then the codec, then the audio
 * device, and undoes earlier steps when a later one fails. Each stop method clears a running flag,
 * joins both coroutines and then releases resources. surfaceMutex serialises surface swaps with
 * video and playback decoder creation and release. State changes go back to Flutter through the
 * method channel on the main dispatcher.
 */
package com.drarono.android.lindkan.module.tunnel.camera

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface

import com.drarono.android.lindkan.module.tunnel.camera.service.BaseService
import com.drarono.android.lindkan.module.tunnel.camera.service.DhtService
import com.drarono.android.lindkan.module.tunnel.camera.service.IOReceiver
import com.drarono.android.lindkan.module.tunnel.camera.service.MusicService
import com.drarono.android.lindkan.module.tunnel.camera.service.PlaybackService
import com.drarono.android.lindkan.module.tunnel.camera.service.PtzService
import com.drarono.android.lindkan.module.tunnel.camera.service.RecordService
import com.drarono.android.lindkan.module.tunnel.camera.service.SpeakService
import com.drarono.android.lindkan.module.tunnel.camera.service.VideoService
import com.drarono.ipcamera_ctrl.AudioBits
import com.drarono.ipcamera_ctrl.AudioChannel
import com.drarono.ipcamera_ctrl.AudioSampleRate
import com.drarono.ipcamera_ctrl.IOCtrlCmd
import com.drarono.lindtunnel.LindTunnel
import com.drarono.native_ffcodec.FFCodec

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns all media and connection state for one camera; every job it stores is launched in
 * viewModelScope, and Flutter callbacks go through methodChannel.
 */
class CameraController(
    internal val viewModelScope: CoroutineScope,
    internal val methodChannel: MethodChannel
) {
    /**
     * Holds sid, gid and the connected flag, and (-1, -1, false) means no device. The services get
     * this same flow, and the init collector calls onConnectCamera or onDisconnectCamera on each
     * change, including the initial value.
     */
    internal val connectionStatus = MutableStateFlow(ConnectionStatus(-1, -1, false))
    // 在sendIOCtrl中按IOCtrlCmd分发到对应Service的路由表
    private val ioReceivers = mutableListOf<IOReceiver>()

    // 用于控制ReceiveIOCtrl的lifecycle
    private var isIoReceiveRunning = false

    // IO命令接收协程：持续对tunnel进行ReceiveIOCtrl的调用
    private var ioReceiveJob: Job? = null

    /// 日志输出的tag
    companion object {
        private const val TAG = "CameraController"
    }
    // 用于信息/配置管理的Service
    val dhtService = DhtService(viewModelScope, methodChannel, connectionStatus, ::registerIOCmd)
    val musicService = MusicService(viewModelScope, methodChannel, connectionStatus, ::registerIOCmd)
    val ptzService = PtzService(viewModelScope, connectionStatus)

    // 用于同步surface状态变化的锁
    private val surfaceMutex = Mutex()
    internal val videoService = VideoService(viewModelScope, connectionStatus)
    // 视频解码输出的Surface, 变化时需重建解码器
    var surface: Surface? = null

    /**
     * Returns before locking when both surfaces have the same hashCode, with null counting as 0,
     * so passing the current surface again does nothing. Otherwise the lock is held across
     * onSurfaceChange, so any video or playback start or stop waits until the decoder has been
     * rebuilt or redirected.
     */
    suspend fun setSurface(surface: Surface?) {
        if (surface.hashCode() == this.surface.hashCode()) return
        surfaceMutex.withLock {
            this.surface = surface
            // 切换过程需要关闭MediaCodec, 和Play/Stop Job互斥
            onSurfaceChange()
        }
    }
    // 视频播放的变量
    private var isVideoRunning = false
    /**
     * Used by live video or by playback, never both at once, because startVideo stops playback and
     * startPlayback stops video before creating their own decoder; it is null whenever no video is
     * being decoded.
     */
    internal var mediaCodec: MediaCodec? = null
    internal var dequeueOutputVideoJob: Job? = null
    internal var queueInputVideoJob: Job? = null
    private val speakService = SpeakService(viewModelScope, connectionStatus)
    // 对讲状态
    internal val speakStatus = MutableStateFlow(false)
    // 对讲解码用的FFCodec句柄/用于输出解码后PCM音数据的AudioTrack
    internal var audioDecoder = 0
    internal var audioTrack: AudioTrack? = null
    // 对讲录制线程
    internal var queueInputSpeakJob: Job? = null
    internal var dequeueOutputSpeakJob: Job? = null
    private var isSpeakRunning = false
    // 对讲录制的闭包
    private val queueInputSpeakBlock: suspend CoroutineScope.() -> Unit = {
        val outFmt = LindTunnel.AvFrameFormat(
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_PCM,
            LindTunnel.FrameFormat.LDT_FRAME_FORMAT_RAW,
            0, 0
        )
        val outData = ByteArray(1400)
        val outSize = IntArray(1)
        while (isSpeakRunning) {
            // The capacity is written back before each call because the received length replaces
            // outSize[0]. Only a return of 0 passes the frame on; any other result drops it and
            // the loop polls again.
            outSize[0] = outData.size
            val ret = speakService.receiveAudio(outFmt, outData, outSize)
            // The frame timestamp is multiplied by 1000 before decoding, so 250 becomes 250000,
            // the same scaling the video loops use for milliseconds to microseconds.
            if(ret == 0) FFCodec.sendDataToDecoder(audioDecoder, outData, outSize[0], outFmt.timestamp * 1000L)
        }
    }
    /**
     * Pulls decoded PCM into a 32000-byte buffer and writes it to audioTrack. A negative result
     * means no frame is ready, so the loop waits 1 ms instead of spinning; the frame timestamp is
     * read but not used here.
     */
    private val dequeueOutputSpeakBlock: suspend CoroutineScope.() -> Unit = {
        val pcmData = ByteArray(32000)
        val pcmSize = IntArray(1)
        val pcmTimestamp = LongArray(1)
        while (isSpeakRunning) {
            if(FFCodec.receiveFrameFromDecoder(audioDecoder, pcmData, pcmSize, pcmTimestamp) < 0) { delay(1); continue }
            // write on a streaming AudioTrack blocks until the data fits, which paces this loop to
            // the playback rate.
            audioTrack?.write(pcmData, 0, pcmSize[0])
        }
    }

    // 录音状态
    internal val recordStatus = MutableStateFlow(false)

    private val recordService = RecordService(viewModelScope, connectionStatus)
    // 录音编码用的FFCodec句柄/采集PCM数据的AudioRecord
    private var audioEncoder = 0
    /**
     * This recorder and audioEncoder, where 0 means none, are created by startRecord and released
     * by stopRecord or by startRecord's own failure paths.
     */
    private var audioRecord: AudioRecord? = null
    // 单次读取pcm数据的长度
    private var audioRecordMinBufferSize = 0

    // 录音录制线程
    internal var queueInputRecordJob: Job? = null
    internal var dequeueOutputRecordJob: Job? = null
    /**
     * Both record loops check this flag only between passes; stopRecord clears it and then joins
     * both jobs.
     */
    private var isRecordRunning = false
    // 录音录制的闭包
    private val queueInputRecordBlock: suspend CoroutineScope.() -> Unit = {
        val pcmData = ByteArray(audioRecordMinBufferSize)
        while (isRecordRunning) {
            // pcmData was sized from audioRecordMinBufferSize when this coroutine started, and
            // startRecord sets that field before launching. A null recorder or a negative error
            // code skips the chunk.
            val pcmSize = audioRecord?.read(pcmData, 0, audioRecordMinBufferSize)
            if(pcmSize == null || pcmSize < 0) continue
            // Only the bytes actually read are sent, which can be fewer than the buffer length.
            FFCodec.sendDataToEncoder(audioEncoder, pcmData, pcmSize)
        }
    }

    /**
     * Drains encoded frames into a 1024-byte buffer and forwards each to recordService, tagged as
     * an MP3 elementary stream. Any non-zero result means no frame is ready, so the loop waits 1
     * ms.
     */
    private val dequeueOutputRecordBlock: suspend CoroutineScope.() -> Unit = {
        val mp3Data = ByteArray(1024)
        val mp3Size = IntArray(1)
        val inFmt = LindTunnel.AvFrameFormat(
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_MP3,
            LindTunnel.FrameFormat.LDT_FRAME_FORMAT_ES,
            0, 0
        )
        while (isRecordRunning) {
            // The capacity is reset on each pass because the encoder call overwrites mp3Size[0]
            // with the frame length.
            mp3Size[0] = mp3Data.size
            if(FFCodec.receiveFrameFromEncoder(audioEncoder, mp3Data, mp3Size) != 0) { delay(1); continue }
            recordService.sendAudio(inFmt, mp3Data, mp3Size[0])
        }
    }

    /// 录像回放控制类和变量
    // 最近一帧已解码音频的时间戳, 视频输出按它做音画同步
    internal var audioPts: Long = Long.MAX_VALUE
    val playbackService = PlaybackService(viewModelScope, methodChannel, connectionStatus, ::registerIOCmd)

    // Surface变化后重建解码器
    private suspend fun onSurfaceChange() {
        // 如果播放中, 重建MediaCodec绑定新 Surface
        if (isVideoRunning) {
            // This runs with surfaceMutex already held by setSurface. Clearing the flag and
            // joining both video jobs first ensures that no loop still touches the old codec while
            // it is stopped and released.
            withContext(Dispatchers.Default) {
                isVideoRunning = false
                awaitAll(
                    async { dequeueOutputVideoJob?.join() },
                    async { queueInputVideoJob?.join() }
                )

                // 销毁旧的MediaCodec
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null

                // 尝试创建新的MediaCodec
                var decoder: MediaCodec? = null
                try {
                    decoder = MediaCodec.createDecoderByType(videoService.mime)
                    decoder.configure(videoService.mediaFormat, surface, null, 0)
                    decoder.start()
                    mediaCodec = decoder
                }
                // 在视频解码失败的兜底处理
                catch (e: Exception) {
                    // On failure, video is left stopped: isVideoRunning stays false, mediaCodec
                    // stays null, the tunnel video is stopped and Flutter gets onError with code
                    // INNER_ERROR. A later stopVideo then returns at its guard.
                    Log.e(TAG, "onSurfaceChange: MediaCodec start failed: ${e}")
                    decoder?.release()
                    videoService.stopVideo()
                    // 切换到主线程通知Flutter层
                    withContext(Dispatchers.Main) {
                        methodChannel.invokeMethod("onError", mapOf("code" to "INNER_ERROR"))
                    }
                    // This leaves only the withContext block, so the playback check below still
                    // runs.
                    return@withContext
                }

                // The jobs are launched only after the new codec has been stored, so they never
                // read the null set above.
                isVideoRunning = true
                dequeueOutputVideoJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputVideoBlock)
                queueInputVideoJob = viewModelScope.launch(Dispatchers.Default, block = queueInputVideoBlock)
            }
        }
        // 如果回放播放中, 把解码输出切换到新 Surface
        if (isVPlaybackRunning) {
            withContext(Dispatchers.Default) {
                // Playback keeps its decoder and only redirects output, so its timestamps and
                // audio sync carry on without a restart. A decoder started without a surface
                // can't redirect its output, so it is rebuilt on the new one.
                surface?.let {
                    // A null surface skips the block and leaves output on the old surface. Only
                    // IllegalStateException leads to restartPlayback; any other exception from
                    // setOutputSurface reaches the caller of setSurface.
                    try { mediaCodec?.setOutputSurface(it) } catch (e: IllegalStateException) { restartPlayback(this@CameraController, this) }
                }
            }
        }
    }
    /**
     * Returns true at once if video is already running. Playback is stopped first because it holds
     * mediaCodec. The tunnel stream starts before the decoder, and a decoder failure stops the
     * stream again and returns false.
     */
    suspend fun startVideo(): Boolean {
        if (isVideoRunning) return true
        // 关闭回放, 它与视频共用mediaCodec
        if(isVPlaybackRunning || isAPlaybackRunning) {
            stopPlayback()
        }
        val startVideoRet = videoService.startVideo()
        if (!startVideoRet) {
            Log.e(TAG, "tunnel startVideo failed")
            return false
        }

        // Holding the lock from reading surface until the jobs start keeps a concurrent setSurface
        // from seeing isVideoRunning still false, which would skip the rebuild and leave the new
        // decoder on the old surface.
        return surfaceMutex.withLock {
            // 初始化视频解码器
            var decoder: MediaCodec? = null
            try {
                decoder = MediaCodec.createDecoderByType(videoService.mime)
                decoder.configure(videoService.mediaFormat, surface, null, 0)
                decoder.start()
                mediaCodec = decoder
            } catch (e: Exception) {
                Log.e(TAG, "MediaCodec start failed: ${e}")
                decoder?.release()
                videoService.stopVideo()
                // return@withLock leaves only the lambda, and its false becomes the result of
                // startVideo.
                return@withLock false
            }
            // 启动视频接收协程
            isVideoRunning = true
            dequeueOutputVideoJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputVideoBlock)
            queueInputVideoJob = viewModelScope.launch(Dispatchers.Default, block = queueInputVideoBlock)
            return@withLock true
        }
    }
    /**
     * Renders each decoded frame as soon as it is ready, because releaseOutputBuffer with true
     * draws it to the configured surface. Negative indices, such as a timeout after 100
     * microseconds or a format-change notice, are skipped. Live video does no audio sync.
     */
    private val dequeueOutputVideoBlock: suspend CoroutineScope.() -> Unit = {
        while (isVideoRunning) {
            val bufferInfo = MediaCodec.BufferInfo()
            val outputBufferIndex = mediaCodec?.dequeueOutputBuffer(bufferInfo, 100)
            if (outputBufferIndex != null && outputBufferIndex >= 0) {
                mediaCodec?.releaseOutputBuffer(outputBufferIndex, true)
            }
        }
    }
    /**
     * Feeds one tunnel frame per free codec input slot. Each pass waits up to 100 microseconds for
     * a slot, resets videoSize[0] to the 131072-byte capacity, then asks videoService for a frame,
     * which fills videoData and outFmt.timestamp.
     */
    private val queueInputVideoBlock: suspend CoroutineScope.() -> Unit = {
        val outFmt = LindTunnel.AvFrameFormat(
            LindTunnel.CodecFormat.LDT_CODEC_VIDEO_H265,
            LindTunnel.FrameFormat.LDT_FRAME_FORMAT_RAW,
            0, 0
        )
        val videoData = ByteArray(1024 * 128) // 接收缓冲区
        val videoSize = intArrayOf(1) // 实际收到的视频帧大小
        while (isVideoRunning) {
            // 等待MediaCodec的接口
            val inputIndex = mediaCodec?.dequeueInputBuffer(100)
            // With no free slot, the loop polls again without reading from the tunnel.
            if (inputIndex == null || inputIndex < 0) continue

            val inputBuffer = mediaCodec?.getInputBuffer(inputIndex)

            // 读取IPC的数据
            videoSize[0] = videoData.size
            val ret = videoService.receiveVideo(outFmt, videoData, videoSize)
            // A slot that has been dequeued is handed back empty when no frame arrives, so the
            // codec does not run out of input slots.
            if (ret < 0) {
                // 无数据时送入空缓冲
                mediaCodec?.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                continue
            }
            // Only the received length is copied. For example, a frame stamped 1500 is then queued
            // with presentation time 1500000.
            inputBuffer?.put(videoData, 0, videoSize[0])

            // 时间戳由毫秒转为微秒
            mediaCodec?.queueInputBuffer(inputIndex, 0, videoSize[0], outFmt.timestamp * 1000L, 0)
        }
    }
    /**
     * The tunnel stream stops before the flag is cleared. The loops check isVideoRunning only
     * between passes, so the joins wait for any pass already inside a receive or dequeue call. The
     * codec is released under surfaceMutex so that setSurface cannot rebuild it at the same
     * moment.
     */
    suspend fun stopVideo() {
        if (!isVideoRunning) return
        withContext(Dispatchers.Default) {
            // 先关触发接收的服务，再关协程
            videoService.stopVideo()
            surfaceMutex.withLock {
                // 等待任务完全结束
                isVideoRunning = false
                awaitAll(
                    async { dequeueOutputVideoJob?.join() },
                    async { queueInputVideoJob?.join() }
                )
                // 释放解码器
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null
            }
        }
    }

    /**
     * Returns true if talk-back is already running, and false while playback audio runs, because
     * both use audioDecoder and audioTrack. Setup runs tunnel, decoder, AudioTrack, then jobs;
     * each failure undoes the earlier steps and returns false.
     */
    suspend fun startSpeak(): Boolean {
        if (isSpeakRunning) return  true
        if (isAPlaybackRunning) return  false
        // 启动IPC的音频接受，然后初始化解码器
        val startSpeakRet = speakService.startSpeak()
        if (!startSpeakRet) {
            Log.e(TAG, "tunnel startSpeak failed")
            return false
        }

        // 初始化FFCodec的调用器：{AAC/MP3} -> PCM
        audioDecoder = FFCodec.createAudioDecoder()
        if (audioDecoder == 0) {
            Log.e(TAG, "createAudioDecoder failed")
            speakService.stopSpeak()
            return false
        }
        // 用IPC的FMT设置FFCodec的解码器初始化信息
        val decodeInputCodecType = when(speakService.spkFmt.codec) {
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_PCM     -> FFCodec.FFCodecType.AV_ENC_TYPE_PCM
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_AAC_ADTS-> FFCodec.FFCodecType.AV_ENC_TYPE_AAC
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_MP3     -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
            else -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
        }
        val decodeFmt = FFCodec.FFCodecConfig(
            decodeInputCodecType,
            speakService.spkFmt.channels.value.toInt(),
            speakService.spkFmt.sampleRate.value.toInt(),
            speakService.spkFmt.bits.value.toInt(),
            )
        // 启动FFCodec的解码器
        if(FFCodec.startAudioDecoder(audioDecoder, decodeFmt) < 0) {
            Log.e(TAG, "startAudioDecoder failed")
            FFCodec.destroyAudioDecoder(audioDecoder)
            audioDecoder = 0
            speakService.stopSpeak()
            return false
        }
        // 初始化AudioTrack
        val channelConfig = when(speakService.spkFmt.channels) {
            AudioChannel.LDT_AUDIO_CHANNEL_MONO   -> AudioFormat.CHANNEL_OUT_MONO
            AudioChannel.LDT_AUDIO_CHANNEL_STEREO -> AudioFormat.CHANNEL_OUT_STEREO
        }
        val encoding = when(speakService.spkFmt.bits) {
            AudioBits.LDT_AUDIO_BITS_8  -> AudioFormat.ENCODING_PCM_8BIT
            AudioBits.LDT_AUDIO_BITS_16 -> AudioFormat.ENCODING_PCM_16BIT
        }
        // The enum names are rounded: 22K maps to 22050 Hz and 44K to 44100 Hz.
        val sampleRate = when(speakService.spkFmt.sampleRate) {
            AudioSampleRate.LDT_AUDIO_SAMPLE_8K  -> 8000
            AudioSampleRate.LDT_AUDIO_SAMPLE_16K -> 16000
            AudioSampleRate.LDT_AUDIO_SAMPLE_22K -> 22050
            AudioSampleRate.LDT_AUDIO_SAMPLE_32K -> 32000
            AudioSampleRate.LDT_AUDIO_SAMPLE_44K -> 44100
            AudioSampleRate.LDT_AUDIO_SAMPLE_48K -> 48000
        }
        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        try {
            val outAudioTrack = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build(),
                minBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
                .apply {
                    play()
                }
            audioTrack = outAudioTrack
        } catch (e: Exception) {
            Log.e(TAG, "AudioTrack start failed: ${e}")
            FFCodec.stopAudioDecoder(audioDecoder)
            FFCodec.destroyAudioDecoder(audioDecoder)
            audioDecoder = 0
            speakService.stopSpeak()
            return false
        }
        // 启动协程
        isSpeakRunning = true
        // The flag is set before launching so both loops pass their first check. speakStatus turns
        // true only after everything has started, and the init collector reports that to Flutter
        // as onSpeakStatus.
        dequeueOutputSpeakJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputSpeakBlock)
        queueInputSpeakJob = viewModelScope.launch(Dispatchers.Default, block = queueInputSpeakBlock)
        speakStatus.value = true
        return true
    }

    /**
     * Stops the tunnel audio first, then clears the flag and waits for both jobs, so audioTrack
     * and audioDecoder are released only after no loop can use them.
     */
    suspend fun stopSpeak() {
        if (!isSpeakRunning) return
        withContext(Dispatchers.Default) {
            // 先关触发接收的服务，再关协程
            speakService.stopSpeak()
            // 等待任务完全结束
            isSpeakRunning = false
            awaitAll(
                async { dequeueOutputSpeakJob?.join() },
                async { queueInputSpeakJob?.join() }
            )
            // 停止播放
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
            // 释放解码器
            if(audioDecoder != 0) {
                FFCodec.stopAudioDecoder(audioDecoder)
                FFCodec.destroyAudioDecoder(audioDecoder)
                audioDecoder = 0
            }
            // 状态回报
            speakStatus.value = false
        }
    }

    /**
     * Works like startSpeak in the other direction: tunnel upload, an encoder configured from the
     * device's mic format, AudioRecord, then jobs. It checks neither talk-back nor playback,
     * because it has its own encoder and recorder fields.
     */
    suspend fun startRecord(): Boolean {
        if (isRecordRunning) return  true
        // 启动IPC的音频发送，然后初始化编码器
        val startRecordRet = recordService.startRecord()
        if (!startRecordRet) {
            Log.e(TAG, "tunnel startRecord failed")
            return false
        }
        // 初始化FFCodec的编码器
        audioEncoder = FFCodec.createAudioEncoder()
        if (audioEncoder == 0) {
            Log.e(TAG, "createAudioEncoder failed")
            recordService.stopRecord()
            return false
        }
        // 用IPC的FMT设置FFCodec的编码器初始化信息
        val encodeOutputCodecType = when(recordService.micFmt.codec) {
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_PCM     -> FFCodec.FFCodecType.AV_ENC_TYPE_PCM
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_AAC_ADTS-> FFCodec.FFCodecType.AV_ENC_TYPE_AAC
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_MP3     -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
            else -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
        }
        val encodeFmt = FFCodec.FFCodecConfig(
            encodeOutputCodecType,
            recordService.micFmt.channels.value.toInt(),
            recordService.micFmt.sampleRate.value.toInt(),
            recordService.micFmt.bits.value.toInt(),
            1024,
            32000,
            1,
        )
        // 启动FFCodec的编码器
        if(FFCodec.startAudioEncoder(audioEncoder, encodeFmt) < 0) {
            Log.e(TAG, "startAudioEncoder failed")
            FFCodec.destroyAudioEncoder(audioEncoder)
            audioEncoder = 0
            recordService.stopRecord()
            return false
        }
        // 初始化AudioRecord
        val channelConfig = when(recordService.micFmt.channels) {
            AudioChannel.LDT_AUDIO_CHANNEL_MONO   -> AudioFormat.CHANNEL_IN_MONO
            AudioChannel.LDT_AUDIO_CHANNEL_STEREO -> AudioFormat.CHANNEL_IN_STEREO
        }
        val encoding = when(recordService.micFmt.bits) {
            AudioBits.LDT_AUDIO_BITS_8  -> AudioFormat.ENCODING_PCM_8BIT
            AudioBits.LDT_AUDIO_BITS_16 -> AudioFormat.ENCODING_PCM_16BIT
        }
        val sampleRate = when(recordService.micFmt.sampleRate) {
            AudioSampleRate.LDT_AUDIO_SAMPLE_8K  -> 8000
            AudioSampleRate.LDT_AUDIO_SAMPLE_16K -> 16000
            AudioSampleRate.LDT_AUDIO_SAMPLE_22K -> 22050
            AudioSampleRate.LDT_AUDIO_SAMPLE_32K -> 32000
            AudioSampleRate.LDT_AUDIO_SAMPLE_44K -> 44100
            AudioSampleRate.LDT_AUDIO_SAMPLE_48K -> 48000
        }
        // This one value becomes both the AudioRecord buffer size and the chunk size that the
        // input loop reads on each pass.
        audioRecordMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)
        try {
            val outAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                encoding,
                audioRecordMinBufferSize
            )
            // The field is set before startRecording so that the catch can release a recorder
            // whose start failed.
            audioRecord = outAudioRecord
            outAudioRecord.startRecording()
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord start failed: ${e}")
            audioRecord?.release()
            audioRecord = null
            FFCodec.stopAudioEncoder(audioEncoder)
            FFCodec.destroyAudioEncoder(audioEncoder)
            audioEncoder = 0
            recordService.stopRecord()
            return false
        }
        // 启动协程
        isRecordRunning = true
        dequeueOutputRecordJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputRecordBlock)
        queueInputRecordJob = viewModelScope.launch(Dispatchers.Default, block = queueInputRecordBlock)
        recordStatus.value = true
        return true
    }

    /**
     * Unlike stopVideo and stopSpeak, this clears the flag and joins both jobs before
     * recordService stops, so any sendAudio already in progress finishes while the upload is still
     * open.
     */
    suspend fun stopRecord() {
        if (!isRecordRunning) return
        withContext(Dispatchers.Default) {
            // 等待任务完全结束
            isRecordRunning = false
            awaitAll(
                async { dequeueOutputRecordJob?.join() },
                async { queueInputRecordJob?.join() }
            )
            // 协程结束后再关服务
            recordService.stopRecord()
            // 停止录音
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            // 释放编码器
            if(audioEncoder != 0) {
                FFCodec.stopAudioEncoder(audioEncoder)
                FFCodec.destroyAudioEncoder(audioEncoder)
                audioEncoder = 0
            }
            // 状态回报
            recordStatus.value = false
        }
    }

    /**
     * Stops live video, talk-back and any earlier playback first, because playback takes over
     * mediaCodec, audioDecoder and audioTrack. type and timestamp go unchanged to playbackService.
     * Setup runs tunnel, audio decoder, AudioTrack, video decoder, then jobs, and each failure
     * undoes the earlier steps.
     */
    suspend fun startPlayback(type: Int, timestamp: Int): Boolean {
        // 关闭视频
        if(isVideoRunning) {
            stopVideo()
        }
        // 关闭对讲
        if(isSpeakRunning) {
            stopSpeak()
        }
        // 关闭已启动的播放
        if(isVPlaybackRunning || isAPlaybackRunning) {
            stopPlayback()
        }
        // 启动IPC的回放，然后初始化解码器
        val startPlaybackRet = playbackService.startPlayback(type, timestamp)
        if (!startPlaybackRet) {
            Log.e(TAG, "tunnel startPlayback failed")
            return false
        }
        // 初始化FFCodec的调用器：{AAC/MP3} -> PCM
        audioDecoder = FFCodec.createAudioDecoder()
        if (audioDecoder == 0) {
            Log.e(TAG, "createAudioDecoder failed")
            playbackService.stopPlayback()
            return false
        }
        // 用IPC的FMT设置FFCodec的解码器初始化信息
        val decodeInputCodecType = when(playbackService.aCodec) {
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_PCM     -> FFCodec.FFCodecType.AV_ENC_TYPE_PCM
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_AAC_ADTS-> FFCodec.FFCodecType.AV_ENC_TYPE_AAC
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_MP3     -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
            else -> FFCodec.FFCodecType.AV_ENC_TYPE_MP3
        }
        // Playback audio is always decoded as mono, 16000 Hz, 16-bit, and the AudioTrack below
        // uses the same fixed format, whatever spkFmt holds.
        val decodeFmt = FFCodec.FFCodecConfig(
            decodeInputCodecType,
            1,
            16000,
            16,
        )
        // 启动FFCodec的解码器
        if(FFCodec.startAudioDecoder(audioDecoder, decodeFmt) < 0) {
            Log.e(TAG, "startAudioDecoder failed")
            FFCodec.destroyAudioDecoder(audioDecoder)
            audioDecoder = 0
            playbackService.stopPlayback()
            return false
        }
        // 初始化AudioTrack
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val sampleRate = 16000
        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        try {
            val outAudioTrack = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build(),
                minBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
                .apply {
                    play()
                }
            audioTrack = outAudioTrack
        } catch (e: Exception) {
            Log.e(TAG, "AudioTrack start failed: ${e}")
            FFCodec.stopAudioDecoder(audioDecoder)
            FFCodec.destroyAudioDecoder(audioDecoder)
            audioDecoder = 0
            playbackService.stopPlayback()
            return false
        }
        // 与Surface切换互斥
        surfaceMutex.withLock {
            // 初始化视频解码器
            // 根据视频编码配置视频解码器
            val mime = when (playbackService.vCodec) {
                LindTunnel.CodecFormat.LDT_CODEC_VIDEO_H265 -> MediaFormat.MIMETYPE_VIDEO_HEVC
                else -> MediaFormat.MIMETYPE_VIDEO_AVC
            }
            // The decoder format is created at a fixed 640x480, whatever the size of the stream.
            val format =
                MediaFormat.createVideoFormat(
                    mime,
                    640,
                    480
                )
            var decoder: MediaCodec? = null
            try {
                decoder = MediaCodec.createDecoderByType(mime)
                decoder.configure(format, surface, null, 0)
                decoder.start()
                mediaCodec = decoder
            } catch (e: Exception) {
                Log.e(TAG, "MediaCodec start failed: ${e}")
                decoder?.release()
                // 清理已初始化的
                audioTrack?.stop()
                audioTrack?.release()
                audioTrack = null
                FFCodec.stopAudioDecoder(audioDecoder)
                FFCodec.destroyAudioDecoder(audioDecoder)
                audioDecoder = 0
                playbackService.stopPlayback()
                // withLock is inline, so this return exits startPlayback itself; the lock is still
                // released as the block unwinds.
                return false
            }
            // 启动视频接收协程
            audioPts = Long.MAX_VALUE
            // audioPts was just reset, so no timestamp from an earlier session reaches
            // syncAudioAndVideo before the first decoded audio frame. The video jobs start while
            // the lock is held.
            isVPlaybackRunning = true
            dequeueOutputVPlaybackJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputVPlaybackBlock)
            queueInputVPlaybackJob = viewModelScope.launch(Dispatchers.Default, block = queueInputVPlaybackBlock)
        }
        // 启动音频接收协程
        isAPlaybackRunning = true
        // The audio jobs start after the lock is released; no step can fail from here on, so the
        // method returns true.
        dequeueOutputAPlaybackJob = viewModelScope.launch(Dispatchers.Default, block = dequeueOutputAPlaybackBlock)
        queueInputAPlaybackJob = viewModelScope.launch(Dispatchers.Default, block = queueInputAPlaybackBlock)
        return true
    }

    /**
     * Runs if either playback flag is set. After tunnel playback stops, both flags are cleared and
     * all four jobs are joined under surfaceMutex before mediaCodec is released. The AudioTrack
     * and the audio decoder are then freed outside the lock.
     */
    suspend fun stopPlayback() {
        if (!isVPlaybackRunning && !isAPlaybackRunning) return
        withContext(Dispatchers.Default) {
            // 先关触发接收的服务，再关协程
            playbackService.stopPlayback()
            surfaceMutex.withLock {
                // 等待任务完全结束
                isVPlaybackRunning = false
                isAPlaybackRunning = false
                awaitAll(
                    async { queueInputVPlaybackJob?.join() },
                    async { dequeueOutputVPlaybackJob?.join() },
                    async { queueInputAPlaybackJob?.join() },
                    async { dequeueOutputAPlaybackJob?.join() }
                )
                // 释放解码器
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null
            }
            // 关闭音频播放
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
            // 释放音频解码器
            FFCodec.stopAudioDecoder(audioDecoder)
            FFCodec.destroyAudioDecoder(audioDecoder)
            audioDecoder = 0
        }
    }

    /**
     * isVPlaybackRunning stays true even after the input loop exits at end of stream, so the
     * output loop keeps draining and stopPlayback still does its full cleanup.
     */
    internal var dequeueOutputVPlaybackJob: Job? = null
    internal var queueInputVPlaybackJob: Job? = null
    internal var isVPlaybackRunning = false
    internal var dequeueOutputAPlaybackJob: Job? = null
    internal var queueInputAPlaybackJob: Job? = null
    internal var isAPlaybackRunning = false

    /**
     * For each decoded frame, syncAudioAndVideo receives the latest audio timestamp and the
     * frame's presentation time before the frame is rendered, so any wait inside it delays
     * rendering.
     */
    internal val dequeueOutputVPlaybackBlock: suspend CoroutineScope.() -> Unit = {
        while (isVPlaybackRunning) {
            val bufferInfo = MediaCodec.BufferInfo()
            val outputBufferIndex = mediaCodec?.dequeueOutputBuffer(bufferInfo, 100)
            if (outputBufferIndex != null && outputBufferIndex >= 0) {
                // 与音频时间戳同步后再渲染
                playbackService.syncAudioAndVideo(audioPts, bufferInfo.presentationTimeUs)
                mediaCodec?.releaseOutputBuffer(outputBufferIndex, true)
            }
        }
    }
    /**
     * Like the live input loop, but it can end the stream. When playbackService reports end of
     * file and receiveVideo returns -3, Flutter gets onEof, an empty buffer flagged END_OF_STREAM
     * is queued and the loop exits.
     */
    internal val queueInputVPlaybackBlock: suspend CoroutineScope.() -> Unit = {
        var isEnd = false
        val outFmt = LindTunnel.AvFrameFormat(
            LindTunnel.CodecFormat.LDT_CODEC_VIDEO_H265,
            LindTunnel.FrameFormat.LDT_FRAME_FORMAT_RAW,
            0, 0
        )
        val videoData = ByteArray(1024 * 128) // 接收缓冲区
        val videoSize = intArrayOf(1) // 实际收到的视频帧大小
        while (isVPlaybackRunning) {
            // 等待MediaCodec的接口
            val inputIndex = mediaCodec?.dequeueInputBuffer(100)
            if (inputIndex != null && inputIndex >= 0) {
                val inputBuffer = mediaCodec?.getInputBuffer(inputIndex)

                // 读取IPC的数据
                videoSize[0] = videoData.size
                val ret = playbackService.receiveVideo(outFmt, videoData, videoSize)
                // A frame is queued only when ret is 0 and its size is not 7. The and here is the
                // non-short-circuit Boolean operator, so both sides are always evaluated.
                if ((ret == 0) and (videoSize[0] != 7)) {
                    inputBuffer?.put(videoData, 0, videoSize[0])

                    // 时间戳由毫秒转为微秒
                    mediaCodec?.queueInputBuffer(inputIndex, 0, videoSize[0], 1000L * outFmt.timestamp, 0)
                } else if (playbackService.isEof and (ret == -3)) {
                    // 回放结束, 通知Flutter层
                    withContext(Dispatchers.Main) {
                        methodChannel.invokeMethod("onEof", null)
                    }
                    // 用空帧表示推流结束
                    mediaCodec?.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    isEnd = true
                } else {
                    // 无可用帧时送入空缓冲
                    mediaCodec?.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                }
            }
            // isEnd is checked after the slot is handled, so the END_OF_STREAM buffer is queued
            // before the loop ends.
            if (isEnd) break
        }
    }
    /**
     * Each decoded PCM frame updates audioPts for the video output loop and is reported to Flutter
     * as onPlaybackProgress on the main thread before it is written to audioTrack, so every audio
     * frame makes one main-thread hop.
     */
    private val dequeueOutputAPlaybackBlock: suspend CoroutineScope.() -> Unit = {
        val pcmData = ByteArray(32000)
        val pcmSize = IntArray(1)
        val pcmTimestamp = LongArray(1)
        while (isAPlaybackRunning) {
            if(FFCodec.receiveFrameFromDecoder(audioDecoder, pcmData, pcmSize, pcmTimestamp) < 0) { delay(1); continue }
            // 更新音频时间戳, 供视频输出同步
            audioPts = pcmTimestamp[0]
            // 在主线程上报播放进度
            withContext(Dispatchers.Main) {
                methodChannel.invokeMethod("onPlaybackProgress", audioPts)
            }
            audioTrack?.write(pcmData, 0, pcmSize[0])
        }
    }
    /**
     * Same shape as the talk-back input loop, but reading from playbackService; only a 0 result
     * reaches the decoder.
     */
    private val queueInputAPlaybackBlock: suspend CoroutineScope.() -> Unit = {
        val outFmt = LindTunnel.AvFrameFormat(
            LindTunnel.CodecFormat.LDT_CODEC_AUDIO_PCM,
            LindTunnel.FrameFormat.LDT_FRAME_FORMAT_RAW,
            0, 0
        )
        val outData = ByteArray(1400)
        val outSize = IntArray(1)
        while (isAPlaybackRunning) {
            outSize[0] = outData.size
            val ret = playbackService.receiveAudio(outFmt, outData, outSize)
            if(ret == 0) FFCodec.sendDataToDecoder(audioDecoder, outData, outSize[0], outFmt.timestamp * 1000L)
        }
    }

    // 断开连接: 先停止所有媒体任务和IO接收, 再销毁通道组并断开设备
    suspend fun disconnectCamera() {
        // Does nothing unless connected. Each stop call returns at once if its pipeline is idle,
        // so all of them can be called here without checks. The IO loop is joined before the
        // channel group is destroyed and the device disconnected.
        if (!connectionStatus.value.isConnected) return
        // 停录音
        stopRecord()
        // 停对讲
        stopSpeak()
        // 停视频
        stopVideo()
        // 停回放
        stopPlayback()
        // 停止接收IO
        stopReceiveIOCtrl()
        val sid = connectionStatus.value.sid
        val gid = connectionStatus.value.gid
        // The group is destroyed before the session that owns it is disconnected, the reverse of
        // connectCamera's order.
        LindTunnel.destroyChannelGroup(sid, gid)
        LindTunnel.disconnectDevice(sid)
        // Setting (-1, -1, false) makes the init collector call onDisconnectCamera with -1 and -1,
        // not with the ids that were just closed.
        connectionStatus.value = ConnectionStatus(-1,-1,false)
    }
    // 把收到的IO指令分发给注册的Service
    private suspend fun sendIOCtrl(cmd: IOCtrlCmd, data: ByteArray, size: Int) {
        // 按cmd分发到对应的 BaseService
        for (receiver in ioReceivers) {
            // Every receiver whose cmd matches is called, in registration order, so one command
            // can reach several services; a command that matches nothing is dropped.
            if (cmd == receiver.cmd) {
                receiver.service.onReceiveIOCtrl(cmd, data, size)
            }
        }
    }
    // 处理收到命令
    private fun startReceiveIOCtrl(sid: Int, gid: Int) {
        // The flag is set before launching so the loop passes its first check. Each pass resets
        // outSize[0] to the 1400-byte capacity, and only a non-negative result is converted with
        // IOCtrlCmd.fromInt and dispatched.
        isIoReceiveRunning = true
        ioReceiveJob = viewModelScope.launch(Dispatchers.Default) {
            val outCmd = IntArray(1)  // 收到的命令类型
            val outData = ByteArray(1400) // 命令数据缓冲区
            val outSize = IntArray(1) // 实际收到的数据大小
            while (isIoReceiveRunning) {
                outSize[0] = outData.size
                val ret = LindTunnel.receiveIOCtrl(sid, gid, outCmd, outData, outSize)
                if (ret >= 0) {
                    val cmd = IOCtrlCmd.fromInt(outCmd[0])
                    // The same outData array goes to every receiver and is overwritten on the next
                    // pass, so a service that keeps the data must copy it.
                    sendIOCtrl(cmd, outData, outSize[0])
                }
            }
        }
    }

    // 停止收命令
    private suspend fun stopReceiveIOCtrl() {
        // Clearing the flag lets the loop exit once its current receiveIOCtrl returns, and join
        // waits for that, so disconnectCamera destroys the group only after receiving has stopped.
        if(isIoReceiveRunning) {
            isIoReceiveRunning = false
            // 等待接收协程退出
            ioReceiveJob?.join()
            ioReceiveJob = null
        }
    }

    internal fun onConnectCamera(sid: Int, gid: Int) {
    }
    internal fun onDisconnectCamera(sid: Int, gid: Int) {

    }

    /**
     * Declared last, so it runs after every property above has been initialised. StateFlow
     * delivers its current value first, so at startup onDisconnectCamera(-1, -1) runs and Flutter
     * receives onSpeakStatus(false) and onRecordStatus(false); after that only changed values are
     * delivered.
     */
    init {
        viewModelScope.launch {
            // 连接状态变化时回调
            launch {
                connectionStatus.collect { status ->
                    if (status.isConnected) onConnectCamera(status.sid, status.gid)
                    else onDisconnectCamera(status.sid, status.gid)
                }
            }
            // 对讲状态上报
            launch(Dispatchers.Main) {
                speakStatus.collect { methodChannel.invokeMethod("onSpeakStatus", it) }
            }
            // 录音状态上报
            launch(Dispatchers.Main) {
                recordStatus.collect { methodChannel.invokeMethod("onRecordStatus", it) }
            }
        }
    }

    /**
     * Appends without checking for duplicates; sendIOCtrl reads the list from the IO receive
     * coroutine.
     */
    internal fun registerIOCmd(cmd: IOCtrlCmd, service: BaseService) {
        ioReceivers.add(IOReceiver(cmd, service))
    }

    /**
     * Returns true if already connected. It opens the session, then a channel group with a default
     * config; if the group fails, the session is closed and false is returned. The IO loop starts
     * before connectionStatus turns true, so receiving is already running when collectors see the
     * connected state.
     */
    suspend fun connectCamera(uid: String, psw: String): Boolean {
        if (connectionStatus.value.isConnected) return  true
        val sid = LindTunnel.connectDevice(uid, psw)
        if (sid < 0) return false
        val cgCfg = LindTunnel.ChannelGroupCfg()
        val gid = LindTunnel.createChannelGroup(sid, cgCfg)
        if (gid < 0) {
            LindTunnel.disconnectDevice(sid)
            return false
        }
        startReceiveIOCtrl(sid, gid)
        connectionStatus.value = ConnectionStatus(sid,gid, true)
        return true
    }
}
