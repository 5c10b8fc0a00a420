/*
 * Maps file type codes, held as single bytes, to constants.
 */
package com.drarono.ipcamera_ctrl

enum class FileType(val value: Byte) {
    LDT_FILE_TYPE_INVALID      (0x00),     // 非法类型
    LDT_FILE_TYPE_RECORD       (0x01),     // 语音记录文件
    LDT_FILE_TYPE_VIDEO        (0x02),     // 视频文件
    LDT_FILE_TYPE_AUDIO        (0x04),     // 音频文件
    LDT_FILE_TYPE_PICTURE      (0x08);     // 图像文件

    companion object {
        /**
         * Exact byte match only; an unlisted byte such as 0x03 throws NoSuchElementException.
         */
        fun fromByte(value: Byte) = FileType.values().first { it.value == value }
    }
}
