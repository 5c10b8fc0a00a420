/*
 * Recording modes keyed by unsigned code.
 */
package com.drarono.ipcamera_ctrl

enum class RecordMode(val value: UInt) {
    LDT_RECORD_MODE_OFF(0U),
    LDT_RECORD_MODE_FULL_TIME(1U),
    LDT_RECORD_MODE_ALARM(2U)
    ;

    companion object {
        /**
         * An unknown code throws NoSuchElementException.
         */
        fun fromUInt(value: UInt) = values().first { it.value == value }
    }
}
