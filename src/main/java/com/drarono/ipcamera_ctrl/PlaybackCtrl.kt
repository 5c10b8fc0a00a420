/*
 * Playback commands plus one end-of-file event, each keyed by integer code.
 */
package com.drarono.ipcamera_ctrl

enum class PlaybackCtrl(val value: Int) {
    LDT_PLAYBACK_CTRL_SET_DATA_SOURCE(0),
    LDT_PLAYBACK_CTRL_START(1),
    LDT_PLAYBACK_CTRL_STOP(2),
    LDT_PLAYBACK_CTRL_PAUSE(3),
    LDT_PLAYBACK_CTRL_RESUME(4),
    LDT_PLAYBACK_CTRL_SEEK(5),
    /**
     * This code is decimal 40, distinct from GET_STATUS at 0x40, which is 64.
     */
    LDT_PLAYBACK_CTRL_STREAM(40),
    LDT_PLAYBACK_CTRL_GET_STATUS(0x40),
    LDT_PLAYBACK_EVENT_EOF(0x80),
    ;

    companion object {
        /**
         * An unknown code throws NoSuchElementException.
         */
        fun fromInt(value: Int) = PlaybackCtrl.values().first { it.value == value }
    }
}
