/*
 * Reassembles framed packets from an incoming byte stream, passes them to listeners, and builds
 * frames for sending. receive appends each chunk to a growable buffer under a lock, then
 * parseBuffer scans that buffer. It skips bytes until a header byte, reads the big-endian length,
 * waits until the whole frame has arrived, then copies it out and drops it from the front. Each
 * frame is split into a two-byte type and a body, which go to every registered callback. The
 * companion builders produce the layout the parser reads: header, length, type and data, checksum,
 * footer.
 */
package com.syvavik.evedyncatch.core

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ProtocolParser {
    private var fileWriter: DebugFileUtil? = null
    /**
     * Listeners get the type, the body and the full frame; copy-on-write lets them register or
     * unregister while a frame is being dispatched.
     */
    private val frameCallbacks = CopyOnWriteArrayList<(Int, ByteArray, ByteArray) -> Unit>()

    fun registerFrameCallback(callback: (Int, ByteArray, ByteArray) -> Unit) {
        frameCallbacks.add(callback)
    }

    fun unregisterFrameCallback(callback: (Int, ByteArray, ByteArray) -> Unit) {
        frameCallbacks.remove(callback)
    }

    private var buffer = ByteBuffer.allocate(2*1024)
    /**
     * Count of unparsed bytes held at the start of buffer; the capacity may be larger.
     */
    private var size = 0
    private val lock = ReentrantLock()

    fun setFileWriter(fileWriter: DebugFileUtil) {
        // Only the first writer is kept, until clean() clears it.
        if(this.fileWriter != null) return
        this.fileWriter = fileWriter
    }

    fun clean() {
        fileWriter?.close()
        fileWriter = null
    }

    fun receive(data: ByteArray) {
        // Chunks are logged before framing, so the debug file holds the stream as it arrived.
        fileWriter?.write(data)
        fileWriter?.flush()
        lock.withLock {
            // Capacity doubles until the data fits: with capacity 2048, size 2000 and 3000 new
            // bytes, 5000 are needed, so 4096 and then 8192.
            if (size + data.size > buffer.capacity()) {
                var capacity = buffer.capacity() * 2
                while (capacity < size + data.size) {
                    capacity *= 2
                }
                val buf = ByteBuffer.allocate(capacity)
                System.arraycopy(buffer.array(), 0, buf.array(), 0, size)
                buffer = buf
            }
            // Appends after the valid bytes, then resets position to the mark, which sits at 0
            // because drop and the initial state leave it there.
            buffer.mark()

            buffer.position(size)
            buffer.put(data)
            buffer.reset()

            size += data.size
        }
        parseBuffer()
    }

    private fun parseBuffer() {
        while (true) {
            // Fewer than five bytes cannot hold header, length, checksum and footer, so wait for
            // more data.
            if (size < 5) return
            val pack: ByteArray
            val packLen: Int
            lock.withLock {
                // Resynchronises by discarding one byte at a time until the buffer starts with the
                // header.
                if (buffer.get(0) != HEADER) {
                    drop(1)
                    continue
                }
                // Big-endian length after the header, counting everything that follows it
                val payloadLen = (buffer.get(2).toInt() and 0xFF) or ((buffer.get(1).toInt() and 0xFF) shl 8)
                // Type (2 bytes), checksum and footer are always present
                if (payloadLen < 4) {
                    // A length below 4 marks a false header, so only that byte is dropped and the
                    // scan retries.
                    drop(1)
                    continue
                }
                // Adds the header and the two length bytes: length 5 gives an 8-byte frame.
                packLen = payloadLen + 3
                // A partial frame stays buffered until later receive calls complete it.
                if (size < packLen) return
                pack = ByteArray(packLen)
                buffer.position(0)
                buffer.get(pack)
                drop(packLen)
            }
            // Listeners run after the lock is released, so a slow listener does not hold up
            // receive on other threads.
            processPayload(pack, packLen - 3)
        }
    }

    private fun drop(n: Int) {
        // Moves the remaining bytes to index 0; callers pass an n no larger than size.
        if(n <= 0) return
        val remainSize = size - n
        if(remainSize > 0) {
            System.arraycopy(buffer.array(), n, buffer.array(), 0 , remainSize)
        }
        size = remainSize
        buffer.position(0)
    }

    private fun processPayload(pack: ByteArray, payloadLen: Int) {
        // Skip header and length, drop trailing checksum and footer
        val payload = pack.sliceArray(3 until payloadLen + 1)
        // The first two payload bytes form the type, big-endian.
        val type = (payload[0].toInt() and 0xFF shl 8) or (payload[1].toInt() and 0xFF)
        val body = payload.sliceArray(2..<payload.size)
        frameCallbacks.forEach {
            // A throwing listener is ignored, so the rest still get the frame.
            try {
                it(type, body, pack)
            } catch (e: Exception) {

            }
        }
    }




    companion object {
        const val TAG = "ProtocolParser"
        private const val HEADER = 0xFE.toByte()
        private const val FOOTER  = 0xEF.toByte()

        /**
         * The type as a big-endian short, then the data, with no length field.
         */
        fun buildSendNoLengthPayload(dataType: Int, data: ByteArray): ByteArray {
            val total = 2 + data.size
            val buffer = ByteBuffer.allocate(total)
            buffer.putShort(dataType.toShort())
            buffer.put(data)
            return buffer.array()
        }

        fun buildSendPayload(dataType: Int, data: ByteArray): ByteArray {
            // The inner length counts the type, itself and the data: 10 data bytes give 14.
            val totalLen = 2 + 2 + data.size
            val buffer = ByteBuffer.allocate(totalLen)
            buffer.putShort(dataType.toShort())
            buffer.putShort(totalLen.toShort())
            buffer.put(data)
            return buffer.array()
        }



        fun buildSendPackage(data: ByteArray): ByteArray {
            val len = data.size + 2
            // Low byte of the sum of both length bytes and every data byte; the header and footer
            // are left out.
            var checksum = ((len and 0xff) + ((len shr 8) and 0xff))
            for (b in data) {
                checksum += b.toInt() and 0xFF
            }
            checksum = checksum and 0xff
            // 构建最终数据包
            val buffer = ByteBuffer.allocate(1 + 2 + data.size + 1 + 1)
            buffer.put(HEADER)
            buffer.putShort(len.toShort())
            buffer.put(data)
            buffer.put(checksum.toByte())
            buffer.put(FOOTER)
            return buffer.array()
        }


        fun ByteArray.toHexString(): String {
            return this.joinToString(" ") { " %02X".format(it) }
        }

        /**
         * Mark 5 gives type 0x7901 and the frame FE 00 05 79 01 05 84 EF, where 0x84 is
         * 5+0x79+0x01+0x05.
         */
        fun buildMarkPackage(mark: Byte) : ByteArray {
            val payload = ByteBuffer.allocate(3)
            payload.putShort(0x7901)
            payload.put(mark)
            return buildSendPackage(payload.array())
        }
    }
}
