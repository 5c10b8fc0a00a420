/*
 * Lists the event type codes with their wire numbers, and maps a decoded number back to its entry.
 */
package com.drarono.ipcamera_ctrl

enum class IOCtrlEventType(val value: UInt) {
    LDT_EVENT_ALL(0u),
    LDT_EVENT_EMERGENCY(1u),
    LDT_EVENT_FULL_TIME_RECORDING(2u),
    LDT_EVENT_TIMELAPSE_RECORDING(3u),
    LDT_EVENT_SOUND_BASE(16u),
    LDT_EVENT_CRY_START(17u),
    LDT_EVENT_CRT_STOP(18u),
    LDT_EVENT_SOUND_TRIGGER(19u),
    LDT_EVENT_CONTINUOUS_START(20u),
    LDT_EVENT_CONTINUOUS_STOP(21u),
    LDT_EVENT_SOUND_DB(22u),
    LDT_EVENT_SOUND_END(31u),
    LDT_EVENT_DHT_BASE(32u),
    /**
     * Shares 32 with LDT_EVENT_DHT_BASE, so fromUInt never returns this entry: a decoded 32
     * becomes LDT_EVENT_DHT_BASE, which is declared first.
     */
    LDT_EVENT_DHT_NEW(32u),
    LDT_EVENT_DHT_TEMP_LOW(33u),
    LDT_EVENT_DHT_TEMP_HIGH(34u),
    LDT_EVENT_DHT_HUMIDITY_LOW(36u),
    LDT_EVENT_DHT_HUMIDITY_HIGH(40u),
    LDT_EVENT_DHT_TL_HL(37u),
    LDT_EVENT_DHT_TL_HH(41u),
    LDT_EVENT_DHT_TH_HL(38u),
    LDT_EVENT_DHT_TH_HH(42u),
    LDT_EVENT_DHT_END(47u),
    LDT_EVENT_IR_BASE(48u),
    LDT_EVENT_IR_ON(49u),
    LDT_EVENT_IR_OFF(50u),
    LDT_EVENT_IR_END(63u),
    LDT_EVENT_BB_BASE(64u),
    LDT_EVENT_BB_FALL_ASLEEP(65u),
    LDT_EVENT_BB_AWAKE(66u),
    LDT_EVENT_BB_APNEA(67u),
    LDT_EVENT_BB_HIGH_BPM(68u),
    LDT_EVENT_BB_LOW_BPM(69u),
    LDT_EVENT_BB_HIGH_RPM(70u),
    LDT_EVENT_BB_LOW_RPM(71u),
    LDT_EVENT_BB_MOTION(72u),
    LDT_EVENT_BB_END(79u),
    LDT_EVENT_MOTION_BASE(80u),
    LDT_EVENT_MOTION_TRIGGER(81u),
    LDT_EVENT_MAX(65535u);

    companion object {
        /**
         * Scans entries in declaration order and returns the first one whose value matches, so the
         * earlier entry wins for duplicated numbers. first throws NoSuchElementException when
         * nothing matches, for example for 4u.
         */
        fun fromUInt(value: UInt): IOCtrlEventType {
            return IOCtrlEventType.values().first { it.value == value };
        }
    }
}
