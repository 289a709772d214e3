/*
 * Decodes incoming device packets into battery, oxygen, mark and environment values and passes
 * each one to the listeners registered for that kind. parser reads the message type, slices the
 * array from offset 3 and hands it to the matching parse method, so those methods' offsets count
 * from original offset 3. Each parse method checks the length, builds its value and calls each
 * listener, swallowing any exception one throws.
 */
package com.syvavik.evedyncatch.core

import java.util.concurrent.CopyOnWriteArrayList

class CatchDataPackageParser {
    /**
     * Copy-on-write lists let a listener register or unregister while a dispatch loop iterates,
     * and registering the same lambda twice makes it fire twice.
     */
    private val batteryCallbacks = CopyOnWriteArrayList<(Int) -> Unit>()
    private val oxygenCallbacks = CopyOnWriteArrayList<(Int) -> Unit>()
    private val markCallbacks = CopyOnWriteArrayList<(PackageMark) -> Unit>()
    private val environmentCallbacks = CopyOnWriteArrayList<(PackageEnvironment) -> Unit>()

    fun registerBatteryCallback(callback: (Int) -> Unit) { batteryCallbacks.add(callback) }
    fun unregisterBatteryCallback(callback: (Int) -> Unit) { batteryCallbacks.remove(callback) }

    fun registerOxygenCallback(callback: (Int) -> Unit) { oxygenCallbacks.add(callback) }
    fun unregisterOxygenCallback(callback: (Int) -> Unit) { oxygenCallbacks.remove(callback) }

    fun registerMarkCallback(callback: (PackageMark) -> Unit) { markCallbacks.add(callback) }
    fun unregisterMarkCallback(callback: (PackageMark) -> Unit) { markCallbacks.remove(callback) }

    fun registerEnvironmentCallback(callback: (PackageEnvironment) -> Unit) { environmentCallbacks.add(callback) }
    fun unregisterEnvironmentCallback(callback: (PackageEnvironment) -> Unit) { environmentCallbacks.remove(callback) }

    fun parser(data: ByteArray) {
        // Shorter arrays and unknown message types are dropped without notice.
        if (data.size < 5) return
        // Message type is the big-endian short at offsets 3..4; payload handed on starts at offset 3
        when (data.sliceArray(3..4).toShort()) {
            0x7601 -> parseBattery(data.sliceArray(3..<data.size))

            0x8003 -> parseOxygen(data.sliceArray(3..<data.size))

            0x8005 -> parseMark(data.sliceArray(3..<data.size))

            0x8006 -> parseEnvironment(data.sliceArray(3..<data.size))
        }
    }

    private fun parseOxygen(data: ByteArray) {
        // Oxygen value is the signed byte at offset 4
        if (data.size < 5) return
        // Signed byte, so 0xFF arrives as -1.
        val ox = data[4].toInt()
        for (cb in oxygenCallbacks) {
            try { cb(ox) } catch (_: Exception) {}
        }
    }

    private fun parseMark(data: ByteArray) {
        // Byte at offset 4, then a big-endian int at offsets 5..8
        if (data.size < 9) return
        val pack = PackageMark(data[4].toInt(), data.sliceArray(5..8).toInt())
        for (cb in markCallbacks) {
            try { cb(pack) } catch (_: Exception) {}
        }
    }

    private fun parseBattery(data: ByteArray) {
        // Big-endian short at offsets 4..5, scaled down by 100
        if (data.size < 6) return
        // Integer division truncates: bytes 0x27 0x0F give 9999 / 100 = 99.
        val bat = data.sliceArray(4..5).toShort() / 100
        for (cb in batteryCallbacks) {
            try { cb(bat) } catch (_: Exception) {}
        }
    }

    private fun parseEnvironment(data: ByteArray) {
        // Shorts at offsets 8..9 (hundredths, clamped to 0..100), 6..7 and 10..11
        if (data.size < 12) return
        // For example, bytes 0x1F 0x40 at 8..9 give 8000 * 0.01 = 80.0, and anything above 10000
        // ends up as 100.
        val pkg = PackageEnvironment(
            (data.sliceArray(8..9).toShort() * 0.01f).coerceIn(0f, 100f),
            data.sliceArray(6..7).toShort(),
            data.sliceArray(10..11).toShort()
        )
        for (cb in environmentCallbacks) {
            try { cb(pkg) } catch (_: Exception) {}
        }
    }


    /**
     * Unsigned big-endian, so the result spans 0..65535 and 0x80 0x03 yields 32771 rather than a
     * negative value, which lets the type match in parser work; fewer than 2 bytes yields 0.
     */
    fun ByteArray.toShort(): Int {
        if (size < 2) return 0
        return ((this[0].toInt() and 0xFF) shl 8 or
                (this[1].toInt() and 0xFF))
    }

    fun ByteArray.toInt(): Int {
        // Fewer than 4 bytes yields 0, and a top byte of 0x80 or above gives a negative Int.
        if (size < 4) return 0
        return ((this[0].toInt() and 0xFF) shl 24) or
                ((this[1].toInt() and 0xFF) shl 16) or
                ((this[2].toInt() and 0xFF) shl 8) or
                (this[3].toInt() and 0xFF)
    }
}
