/*
 * Music player states with codes 0 and single powers of two.
 */
package com.drarono.ipcamera_ctrl

enum class MusicStatus(val value: Int) {
    LDT_MUSIC_STATUS_IDLE(0),
    LDT_MUSIC_STATUS_PREPARE(1),
    LDT_MUSIC_STATUS_START(2),
    LDT_MUSIC_STATUS_PAUSE(4),
    LDT_MUSIC_STATUS_STOP(8),
    ;

    companion object {
        /**
         * An unlisted code, such as 6, throws NoSuchElementException.
         */
        fun fromInt(value: Int) = MusicStatus.values().first { it.value == value }
    }
}
