/*
 * Maps a fixed 112-byte little-endian device-info record to and from an object. The record holds
 * three 32-byte zero-padded text fields for vendor, product and model, then version, total and
 * free as 4-byte unsigned values, then 4 reserved bytes. The constructor is private, so
 * fromByteArray is the only way to build an instance. toByteArray writes back the same offsets
 * that fromByteArray reads.
 */
package com.drarono.ipcamera_ctrl

import com.drarono.convert_extend.toUInt32LE
import com.drarono.convert_extend.writeUInt32LE

data class IOCtrlDeviceInfoResp private constructor(
    val vendor: String,
    val product: String,
    val model: String,
    val version: UInt,
    val total: UInt,
    val free: UInt
) {
    private val vendorSize = 32
    private val productSize = 32
    private val modelSize = 32

    private val reserved = ByteArray(4)
    /**
     * 32 * 3 + 4 * 3 + 4 = 112 bytes, which getSize returns.
     */
    private val _size = vendorSize + productSize + modelSize + UInt.SIZE_BYTES * 3 + reserved.size

    fun getSize(): Int = _size

    fun toByteArray(): ByteArray {
        val buffer = ByteArray(_size)
        // copyOf pads a shorter encoding with zero bytes, which fromByteArray strips off at the
        // first zero.
        vendor.encodeToByteArray().copyOf(vendorSize).copyInto(buffer, 0)
        product.encodeToByteArray().copyOf(productSize).copyInto(buffer, vendorSize)
        // Names are cut at their 32-byte fields.
        model.encodeToByteArray().copyOf(modelSize).copyInto(buffer, 0 + vendorSize + productSize)
        version.writeUInt32LE(buffer, 0 + vendorSize + productSize + modelSize)
        total.writeUInt32LE(buffer, 0 + vendorSize + productSize + modelSize + UInt.SIZE_BYTES)
        free.writeUInt32LE(buffer, 0 + vendorSize + productSize + modelSize + UInt.SIZE_BYTES * 2)
        // reserved is a fresh zeroed array, so bytes 108 to 111 are always written as zeros.
        reserved.copyInto(buffer, 0 + vendorSize + productSize + modelSize + UInt.SIZE_BYTES * 3)
        return buffer
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): IOCtrlDeviceInfoResp {
            // Each 32-byte field is decoded up to its first zero byte.
            val vendor = byteArray.copyOfRange(0, 32).decodeToString().substringBefore('\u0000')
            val product = byteArray.copyOfRange(32, 32 + 32).decodeToString().substringBefore('\u0000')
            val model = byteArray.copyOfRange(32 + 32, 32 + 32 + 32).decodeToString().substringBefore('\u0000')
            // The values start at offsets 96, 100 and 104; the reserved bytes after them are never
            // read.
            val version = byteArray.toUInt32LE(32 + 32 + 32)
            val total = byteArray.toUInt32LE(32 + 32 + 32 + UInt.SIZE_BYTES)
            val free = byteArray.toUInt32LE(32 + 32 + 32 + UInt.SIZE_BYTES * 2)
            return IOCtrlDeviceInfoResp(vendor, product, model, version, total, free)
        }
    }
}
