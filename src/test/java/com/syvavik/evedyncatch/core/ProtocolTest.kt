package com.syvavik.evedyncatch.core

import com.syvavik.evedyncatch.core.ProtocolParser.Companion.toHexString
import com.syvavik.evedyncatch.frame
import com.syvavik.evedyncatch.hex
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 13: the library calls that the jobs rest on. */
class ProtocolTest {
    private val mark1 = hex("FE 00 05 79 01 01 80 EF")

    private fun parserFrames(): Pair<ProtocolParser, MutableList<Pair<Int, ByteArray>>> {
        val frames = mutableListOf<Pair<Int, ByteArray>>()
        val parser = ProtocolParser()
        parser.registerFrameCallback { type, _, pack -> frames += type to pack }
        return parser to frames
    }

    @Test fun buildsFrames() {
        assertArrayEquals(mark1, ProtocolParser.buildMarkPackage(1))
        assertArrayEquals(mark1, ProtocolParser.buildSendPackage(ProtocolParser.buildSendNoLengthPayload(0x7901, byteArrayOf(1))))
        assertArrayEquals(hex("80 06 00 06 01 02"), ProtocolParser.buildSendPayload(0x8006, byteArrayOf(1, 2)))
        assertEquals(" FE  00  05", hex("FE 00 05").toHexString())
    }

    @Test fun reassemblesSplitAndMergedFrames() {
        val (parser, frames) = parserFrames()
        parser.receive(mark1.copyOfRange(0, 3))
        assertTrue(frames.isEmpty())
        parser.receive(mark1.copyOfRange(3, mark1.size))
        // two frames in one chunk, behind noise and a header whose length is under 4
        parser.receive(hex("01 02 FE 00 02") + mark1 + frame(0x8003, 0, 0, 0x5F))
        assertEquals(listOf(0x7901, 0x7901, 0x8003), frames.map { it.first })
        assertArrayEquals(mark1, frames[1].second)
    }

    @Test fun growsBufferPastTwoKiB() {
        val (parser, frames) = parserFrames()
        val big = frame(0x8006, *IntArray(3000) { it and 0x7F })
        parser.receive(big.copyOfRange(0, 2000))
        parser.receive(big.copyOfRange(2000, big.size))
        assertEquals(1, frames.size)
        assertArrayEquals(big, frames[0].second)
    }

    @Test fun decodesCatchData() {
        val parser = CatchDataPackageParser()
        val got = mutableListOf<Any>()
        parser.registerBatteryCallback { got += "battery $it" }
        parser.registerOxygenCallback { got += "oxygen $it" }
        parser.registerMarkCallback { got += it }
        parser.registerEnvironmentCallback { got += it }
        val battery = frame(0x7601, 0x10, 0x03)
        val oxygen = frame(0x8003, 21)
        val mark = frame(0x8005, 3, 0x65, 0x4B, 0x2F, 0x00)
        // pressure 1013 hPa, temperature 23.45 C, light 300 Lux
        val environment = frame(0x8006, 0, 0, 0x03, 0xF5, 0x09, 0x29, 0x01, 0x2C)
        for (f in listOf(battery, oxygen, mark, environment)) parser.parser(f)
        // temperature 123.45 is clamped to 100
        parser.parser(frame(0x8006, 0, 0, 0, 0, 0x30, 0x39, 0, 0))
        // cut short before their values: ignored
        for (f in listOf(battery.copyOf(8), oxygen.copyOf(7), mark.copyOf(11), environment.copyOf(14), hex("FE 00"))) {
            parser.parser(f)
        }
        assertEquals(
            listOf("battery 40", "oxygen 21", PackageMark(3, 0x654B2F00),
                PackageEnvironment(2345 * 0.01f, 1013, 300), PackageEnvironment(100f, 0, 0)),
            got,
        )
    }

    @Test fun debugFileReadsBackWhatItWrote() {
        val file = File(Files.createTempDirectory("debug").toFile(), "raw.bin")
        val writer = DebugFileUtil(file)
        writer.write(mark1)
        writer.write(ByteArray(300) { it.toByte() })
        writer.flush()
        val reader = DebugFileUtil(file)
        assertArrayEquals(mark1, reader.readPacket())
        assertArrayEquals(ByteArray(300) { it.toByte() }, reader.readPacket())
        assertNull(reader.readPacket())
        reader.close()
        writer.close()
        assertThrows(IllegalStateException::class.java) { reader.readPacket() }
        assertThrows(IllegalStateException::class.java) { writer.write(mark1) }
    }
}
