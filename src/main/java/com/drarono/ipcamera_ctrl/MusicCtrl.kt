/*
 * Maps music control command and event codes to enum constants and back.
 */
package com.drarono.ipcamera_ctrl

enum class MusicCtrl(val value: Int) {
    LDT_MUSIC_CTRL_IDLE(0),
    LDT_MUSIC_CTRL_START(1),
    LDT_MUSIC_CTRL_STOP(2),
    LDT_MUSIC_CTRL_PAUSE(3),
    LDT_MUSIC_CTRL_RESUME(4),
    LDT_MUSIC_CTRL_SEEK(5),
    LDT_MUSIC_CTRL_GET_STATUS(0x40),
    LDT_MUSIC_CTRL_SET_PLAY_MODE(0x41),
    LDT_MUSIC_CTRL_EOF(0x80),
    LDT_MUSIC_CTRL_POSITION(0x81),
    ;

    companion object {
        /**
         * An unknown code throws NoSuchElementException from first.
         */
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
