/*
 * Names the music playlist sources by integer code.
 */
package com.drarono.ipcamera_ctrl

enum class MusicPlaylist(val value: Int) {
    LDT_MUSIC_PLAYLIST_PREINSTALLED(0),
    LDT_MUSIC_PLAYLIST_EXT_SDCARD(1),
    LDT_MUSIC_PLAYLIST_URL(2),
    LDT_MUSIC_PLAYLIST_COUNT(3),
    ;

    companion object {
        /**
         * An unknown code throws NoSuchElementException.
         */
        fun fromInt(value: Int) = MusicPlaylist.values().first { it.value == value }
    }
}
