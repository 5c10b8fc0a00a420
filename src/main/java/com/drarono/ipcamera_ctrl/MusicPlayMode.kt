/*
 * Lists the music play modes by integer code.
 */
package com.drarono.ipcamera_ctrl

enum class MusicPlayMode(val value: Int) {
    LDT_MUSIC_PLAY_MODE_INVALID(0),
    LDT_MUSIC_PLAY_MODE_SINGLE(1),
    LDT_MUSIC_PLAY_MODE_SINGLE_LOOP(2),
    LDT_MUSIC_PLAY_MODE_LIST_LOOP(3),
    ;

    companion object {
        /**
         * An unknown code throws NoSuchElementException.
         */
        fun fromInt(value: Int) = MusicPlayMode.values().first { it.value == value }
    }
}
