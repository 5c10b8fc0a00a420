/*
 * Maps sample rates in hertz to constants, e.g. fromInt(44100u) gives LDT_AUDIO_SAMPLE_44K.
 */
package com.drarono.ipcamera_ctrl

enum class AudioSampleRate(val value : UInt) {
    LDT_AUDIO_SAMPLE_8K  (8000u),
    LDT_AUDIO_SAMPLE_16K (16000u),
    LDT_AUDIO_SAMPLE_22K (22050u),
    LDT_AUDIO_SAMPLE_32K (32000u),
    LDT_AUDIO_SAMPLE_44K (44100u),
    LDT_AUDIO_SAMPLE_48K (48000u);

    companion object {
        /**
         * Exact match only: an unlisted rate such as 11025u throws NoSuchElementException.
         */
        fun fromInt(value: UInt) = AudioSampleRate.values().first { it.value == value }
    }
}
