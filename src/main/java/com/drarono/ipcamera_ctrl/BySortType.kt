/*
 * Maps file-list sort orders to their numeric codes.
 */
package com.drarono.ipcamera_ctrl

enum class BySortType( val value: UInt ){
    LDT_SORT_BY_NAME_ASC          (0x00u),     // 按文件名升序排序
    LDT_SORT_BY_NAME_DESC         (0x01u),     // 按文件名降序排序
    LDT_SORT_BY_TIME_ASC          (0x02u),     // 按文件创建时间升序排序
    LDT_SORT_BY_TIME_DESC         (0x04u),     // 按文件创建时间降序排序
    LDT_SORT_PLAYLIST_PREPOSE     (0x10u);     // 收藏列表

    companion object {
        /**
         * Exact match only, so a combined code such as 0x12u matches no constant and throws
         * NoSuchElementException.
         */
        fun fromUInt(value : UInt) = BySortType.values().first { it.value == value }
    }
}
