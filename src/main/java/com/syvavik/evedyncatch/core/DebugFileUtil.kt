package com.syvavik.evedyncatch.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 带 2 字节长度头的文件读写工具类
 *
 * 文件格式:
 * - [2字节长度 UInt16 BE][数据]
 * - [2字节长度 UInt16 BE][数据]
 * ...
 *
 * 使用推荐:
 * - 设计为 IO 异常会尽早第一时间爆出
 *
 * 注意:
 * - 使用 use {} 可以多次写,文件写完需要读可能需要用 flush 写缓冲区
 *
 */
class DebugFileUtil(private val file: File) : Closeable {
    private var outputStream: BufferedOutputStream? = null
    private var inputStream: BufferedInputStream? = null
    private var closed = false

    /**
     * Writes data to the file with a 2-byte length header.
     * @param data The data to write.
     * @throws IllegalArgumentException if data size exceeds 65535.
     */
    fun write(data: ByteArray) {
        ensureOpen()
        // Two header bytes can express at most 65535.
        require(data.size <= 0xFFFF) { "Data too large for 2-byte length header (max 65535)" }

        val out = openOutputStream()
        // 2 字节大端写入
        out.write((data.size ushr 8) and 0xFF)
        // Big-endian: size 300 becomes 0x01 then 0x2C, followed by the payload.
        out.write(data.size and 0xFF)
        out.write(data)
    }

    /**
     * Reads a single packet from the file.
     * @return The packet data, or null if EOF is reached or the data is incomplete.
     * @throws EOFException if the stream ends while reading the header.
     */
    fun readPacket(): ByteArray? {
        ensureOpen()
        val inStream = openInputStream()

        // 读取头部两个字节
        val header = ByteArray(2)
        val headerRead = inStream.read(header)
        if (headerRead == -1) return null // 文件结束
        // Only a read of no bytes counts as a clean end; a one-byte header is treated as a
        // truncated file.
        if (headerRead < 2) throw EOFException("Unexpected end of file while reading header")

        // 计算长度 (unsigned 16 bits BE)
        val len = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)

        // 读取数据体
        val payload = ByteArray(len)
        var totalRead = 0
        // Reads may return fewer bytes than requested, so loop until the payload is full; length
        // zero yields an empty array.
        while (totalRead < len) {
            val r = inStream.read(payload, totalRead, len - totalRead)
            // A truncated payload returns null, the same as end of file.
            if (r == -1) return null // 数据不完整
            totalRead += r
        }

        return payload
    }

    /**
     * 刷新缓冲区，确保数据写入磁盘可被读取
     */
    fun flush() {
        ensureOpen()
        outputStream?.flush()
    }

    private fun openOutputStream(): BufferedOutputStream {
        if (outputStream == null) {
            // false: 覆盖写入，不追加
            outputStream = BufferedOutputStream(FileOutputStream(file, false), 8192)
        }
        return outputStream!!
    }

    private fun openInputStream(): BufferedInputStream {
        if (inputStream == null) {
            inputStream = BufferedInputStream(FileInputStream(file), 8192)
        }
        return inputStream!!
    }

    override fun close() {
        if (!closed) {
            closed = true
            outputStream?.flush()
            outputStream?.close()
            inputStream?.close()
        }
    }

    private fun ensureOpen() {
        if (closed) {
            throw IllegalStateException("DebugFileUtil already closed")
        }
    }
}
