/*
 * Playback states as bit values, looked up by exact code.
 */
package com.drarono.ipcamera_ctrl

enum class PlaybackStatus(val value: Int) {
    LDT_PLAYBACK_STATUS_IDLE(0),
    LDT_PLAYBACK_STATUS_PREPARE(1),
    LDT_PLAYBACK_STATUS_START(2),
    LDT_PLAYBACK_STATUS_PAUSE(4),
    LDT_PLAYBACK_STATUS_STOP(8),
    /**
     * RUNNING is the OR of PREPARE, START and PAUSE: 1 | 2 | 4 = 7.
     */
    LDT_PLAYBACK_STATUS_RUNNING(LDT_PLAYBACK_STATUS_PREPARE.value or LDT_PLAYBACK_STATUS_START.value or LDT_PLAYBACK_STATUS_PAUSE.value),
    ;

    companion object {
        /**
         * Only whole values match, so 7 maps to RUNNING while 3 throws NoSuchElementException.
         */
        fun fromInt(value: Int) = PlaybackStatus.values().first { it.value == value }
    }
}
