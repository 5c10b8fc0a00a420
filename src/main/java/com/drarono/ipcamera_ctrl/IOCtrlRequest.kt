/*
 * Serializes an empty request as four zero bytes, and fromByteArray ignores any input and returns
 * a default instance.
 */
package com.drarono.ipcamera_ctrl

data class IOCtrlRequest(
    private val placeholder: Int = 0
) {
    private val reserved: ByteArray = ByteArray(4)

    fun toByteArray(): ByteArray {
        val data = ByteArray(size)
        reserved.copyInto(data, 0)
        return data
    }

    companion object {
        fun fromByteArray(): IOCtrlRequest {
            return IOCtrlRequest()
        }
    }

    /**
     * Must stay below reserved, because property initializers run in declaration order.
     */
    private val _size: Int = reserved.size

    val size get() = _size
}
