/*
 * Declares the Kotlin side of a native audio codec bridge: an enum of codec ids, a config record
 * passed to native code, and JNI entry points for audio decoders and encoders. Each create call
 * returns an Int handle, which the caller passes to every later call on that decoder or encoder.
 * The native libraries load once, when the companion object is first initialized, so they are
 * loaded before any external function runs.
 */
package com.drarono.native_ffcodec

class FFCodec {
    /**
     * Each constant carries the Int that crosses into native code; video ids start at 1 and audio
     * ids at 100.
     */
    enum class FFCodecType(val value: Int) {
        AV_ENC_TYPE_UNKNOWN(-1), // Unknown
        // Video
        AV_ENC_TYPE_H264(1),
        AV_ENC_TYPE_H265(2),
        AV_ENC_TYPE_JPEG(3),

        // Audio
        AV_ENC_TYPE_PCM(100),
        AV_ENC_TYPE_MP3(101),
        AV_ENC_TYPE_MP2(102),
        AV_ENC_TYPE_AAC(103),
        AV_ENC_TYPE_G726(104),
        AV_ENC_TYPE_OPUS(105),
        AV_ENC_TYPE_AMR_NB(106),
        AV_ENC_TYPE_AMR_WB(107);

        companion object {
            /**
             * Scans all constants; first throws NoSuchElementException when no constant matches,
             * as with fromInt(4).
             */
            fun fromInt(value: Int) = FFCodecType.values().first { it.value == value }
        }
    }

    /**
     * Stores the codec as its Int id. The public constructor takes the enum and sets periodSize,
     * bitrate and attachHead to 0 unless they are given, and aCodecType maps the id back through
     * fromInt.
     */
    data class FFCodecConfig private constructor(
        val aCodecTypeID: Int,
        val channels: Int,
        val sampleRate: Int,
        val bits: Int,
        val periodSize: Int,
        val bitrate: Int,
        val attachHead: Int
    ) {
        // Secondary constructor with aCodecType as an enum
        constructor(
            aCodecType: FFCodecType,
            channels: Int,
            sampleRate: Int,
            bits: Int,
            periodSize: Int = 0,
            bitrate: Int = 0,
            attachHead: Int = 0
        ) : this(aCodecType.value, channels, sampleRate, bits, periodSize, bitrate, attachHead)

        // Getter to convert back to the enum type
        val aCodecType: FFCodecType
            get() = FFCodecType.fromInt(aCodecTypeID)
    }

    companion object {
        init {
            System.loadLibrary("avutil")
            System.loadLibrary("avcodec")
            System.loadLibrary("avformat")
            System.loadLibrary("swscale")
            System.loadLibrary("swresample")
            System.loadLibrary("avfilter")
            System.loadLibrary("avdevice")
            System.loadLibrary("live")
            System.loadLibrary("lindcomponent")
            // Loaded last, after every library listed before it.
            System.loadLibrary("native_ffcodec")
        }

        //-----------------------------------------------------------------------------------------
        // FFCodec JNI (Decoder)
        //-----------------------------------------------------------------------------------------
        external fun createAudioDecoder(): Int // decoderHandler

        /**
         * Takes a config object, so the codec id, channels, sample rate and bits reach native code
         * together.
         */
        external fun startAudioDecoder(decoderHandler: Int, config: FFCodecConfig): Int

        external fun stopAudioDecoder(decoderHandler: Int): Int

        external fun destroyAudioDecoder(decoderHandler: Int)

        external fun flushAudioDecoder(decoderHandler: Int)

        external fun sendDataToDecoder(decoderHandler: Int, data: ByteArray, size: Int, pts: Long): Int

        /**
         * data, size and pts are arrays, so native code can write results into them for the caller
         * to read after the call returns.
         */
        external fun receiveFrameFromDecoder(
            decoderHandler: Int,
            data: ByteArray,
            size: IntArray,
            pts: LongArray
        ): Int

        //-----------------------------------------------------------------------------------------
        // FFCodec JNI (Encoder)
        //-----------------------------------------------------------------------------------------
        external fun createAudioEncoder(): Int // encoderHandler

        external fun startAudioEncoder(encoderHandler: Int, config: FFCodecConfig): Int

        external fun stopAudioEncoder(encoderHandler: Int): Int

        external fun destroyAudioEncoder(encoderHandler: Int)

        external fun sendDataToEncoder(encoderHandler: Int, data: ByteArray, size: Int): Int

        /**
         * Unlike the decoder side, this call takes no pts array, so it gives back no timestamp
         * with the encoded output.
         */
        external fun receiveFrameFromEncoder(
            encoderHandler: Int,
            data: ByteArray,
            size: IntArray
        ): Int
    }
}
