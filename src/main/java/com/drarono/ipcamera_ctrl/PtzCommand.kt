/*
 * Camera movement, flip, mirror and zoom commands keyed by unsigned code.
 */
package com.drarono.ipcamera_ctrl

enum class PtzCommand(val value: UInt) {
    LDT_PTZ_STOP(0U),
    LDT_PTZ_LEFT(1U),
    LDT_PTZ_RIGHT(2U),
    LDT_PTZ_UP(3U),
    LDT_PTZ_DOWN(4U),
    LDT_PTZ_RESET_CENTER(9U),
    LDT_PTZ_FLIP(0x20U),
    LDT_PTZ_MIRROR(0x21U),
    LDT_PTZ_ZOOM_IN(0x22U),
    LDT_PTZ_ZOOM_OUT(0x23U),
    ;

    companion object {
        /**
         * An unlisted code such as 5U throws NoSuchElementException.
         */
        fun fromUInt(value: UInt) = PtzCommand.values().first { it.value == value }
    }
}
