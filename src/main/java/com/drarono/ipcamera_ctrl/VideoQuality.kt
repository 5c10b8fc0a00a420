/*
 * Video quality levels keyed by unsigned code.
 */
package com.drarono.ipcamera_ctrl

enum class VideoQuality(val value: UInt) {
    LDT_VIDEO_QUALITY_HIGH(1U),
    LDT_VIDEO_QUALITY_MIDDLE(2U),
    LDT_VIDEO_QUALITY_LOW(3U),
    LDT_VIDEO_QUALITY_AUTO(0x10U)
    ;

    companion object {
        /**
         * Takes a UInt; unmatched codes such as 0U throw NoSuchElementException.
         */
        fun fromInt(value: UInt) = values().first { it.value == value }
    }
}
