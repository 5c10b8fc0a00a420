/*
 * Maps sample bit depths 8 and 16; fromInt throws NoSuchElementException otherwise.
 */
package com.drarono.ipcamera_ctrl

enum class AudioBits(val value: UInt) {
    LDT_AUDIO_BITS_8  (8u),
    LDT_AUDIO_BITS_16 (16u);

    companion object {
        fun fromInt(value: UInt) = AudioBits.values().first { it.value == value }
    }
}
