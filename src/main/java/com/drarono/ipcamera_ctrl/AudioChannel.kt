/*
 * Maps channel counts 1 and 2; fromInt throws NoSuchElementException for other counts.
 */
package com.drarono.ipcamera_ctrl

enum class AudioChannel(val value: UInt) {
    LDT_AUDIO_CHANNEL_MONO(1u),   //单声道
    LDT_AUDIO_CHANNEL_STEREO(2u); //立体声

    companion object {
        fun fromInt(value: UInt) = values().first { it.value == value }
    }
}
