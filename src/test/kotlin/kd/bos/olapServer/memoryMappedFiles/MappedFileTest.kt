/*
 * Checks memory-mapped files as the storages open them. Resources come from
 * DefaultByteBufferProvider under a typed metadata header, and each is written, forced, closed and
 * opened again by a fresh provider. The raw bytes are checked too: a header of the type name, a
 * format version byte, a long version and an int length, followed by big-endian content. A wrong
 * type, a wrong version byte or a truncated file must be refused with the matching message. Packed
 * boolean lists are set and cleared across 64-bit word boundaries and must keep every bit after
 * reopening.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.File
import java.nio.ByteBuffer
import java.nio.ReadOnlyBufferException
import java.nio.file.Files

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * Mapped files as the storages open them: DefaultByteBufferProvider resources under a metadata
 * header, written, closed, and opened again (read-only) by a fresh provider.
 */
class MappedFileTest {
    /**
     * Each test instance gets its own temporary directory, removed by cleanUp after the test.
     */
    private val dir: File = Files.createTempDirectory("mmf").toFile()

    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun arrayReopenedReadOnlyKeepsValuesInBigEndianLayout() {
        // As CubeDataStorage.createBuckets / getOrCreateBuckets open buckets.dat.
        MutableArrayInt(ArrayMetadata(DefaultByteBufferProvider(dir.path).getOrCreate("buckets.dat", false))).use { array ->
            array.resize(3000)
            // Every slot holds -1 except the first and the last.
            array.fill(-1)
            array[0] = 0x01020304
            array[2999] = -2
            array.force()
        }

        // The second provider opens the same file read-only, so reads work and writes must fail.
        val readProvider = DefaultByteBufferProvider(dir.path)
        MutableArrayInt(ArrayMetadata(readProvider.getOrCreate("buckets.dat", true))).use { array ->
            assertEquals(3000, array.length)
            assertEquals(listOf(0x01020304, -1, -1, -2), listOf(array[0], array[1], array[2998], array[2999]))
            // A write through the read-only mapping throws ReadOnlyBufferException.
            assertThrows(ReadOnlyBufferException::class.java) { array[1] = 5 }
        }

        // Header: type name as UTF-16 big-endian chars, version byte 2, version 1, length; then
        // the content, ints high byte first.
        val bytes = File(dir, "buckets.dat").readBytes()
        // The expected type name is taken from the file's own metadata rather than written out.
        val typeName = ArrayMetadata(readProvider.getOrCreate("buckets.dat", true)).use { it.fileType }
        // Head size for a type name of n chars is 2n + 1 + 8 + 4 = 2n + 13, the same figure the
        // short-file message reports.
        val head = typeName.length * 2 + 1 + 8 + 4
        val buffer = ByteBuffer.wrap(bytes)
        assertEquals(typeName, String(bytes, 0, typeName.length * 2, Charsets.UTF_16BE))
        assertEquals(2.toByte(), bytes[typeName.length * 2])
        assertEquals(1L, buffer.getLong(typeName.length * 2 + 1))
        assertEquals(3000, buffer.getInt(typeName.length * 2 + 9))
        // 0x01020304 is stored as the bytes 1, 2, 3, 4, high byte first.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), bytes.copyOfRange(head, head + 4))
        // Element i starts at head + 4i, so the last of 3000 starts at head + 11996.
        assertEquals(-2, buffer.getInt(head + 2999 * 4))
    }

    @Test
    fun fileHeadRefusesAnotherFileType() {
        val provider = DefaultByteBufferProvider(dir.path)
        // Writes two files of different types for the mismatch checks below.
        MutableArrayInt(ArrayMetadata(provider.getOrCreate("buckets.dat", false))).use { it.resize(10); it.force() }
        MutableListLong(ListMetadata(provider.getOrCreate("list.dat", false))).use { it.add(7); it.force() }

        val fresh = DefaultByteBufferProvider(dir.path)
        // Opening the array file as a list is refused, and the message names the type the list
        // reader expects.
        val asList = assertThrows(RuntimeException::class.java) { ListMetadata(fresh.getOrCreate("buckets.dat", true)) }
        assertEquals(Res.format(Res.abstractMetadataException_1, ListMetadata(fresh.getOrCreate("list.dat", true)).use { it.fileType }), asList.message)
        // A list of booleans shares the list header up to its own type name.
        val asBooleans = assertThrows(RuntimeException::class.java) { ListBooleanMetadata(fresh.getOrCreate("list.dat", false)) }
        // The expected type name comes from a new, valid flags.dat.
        assertEquals(Res.format(Res.abstractMetadataException_1, ListBooleanMetadata(fresh.getOrCreate("flags.dat", false)).use { it.fileType }), asBooleans.message)

        // Same type, other format version: the byte after the type name.
        val file = File(dir, "buckets.dat")
        val bytes = file.readBytes()
        val typeLength = ArrayMetadata(fresh.getOrCreate("buckets.dat", true)).use { it.fileType.length }
        // Only the version byte right after the type name is changed, to 3.
        bytes[typeLength * 2] = 3
        file.writeBytes(bytes)
        // The message reports the found version 3 and the expected 2.
        val version = assertThrows(RuntimeException::class.java) { ArrayMetadata(DefaultByteBufferProvider(dir.path).getOrCreate("buckets.dat", true)) }
        assertEquals(Res.format(Res.abstractMetadataException_2, 3, 2), version.message)

        // A file shorter than its head cannot be mapped read-only.
        file.writeBytes(bytes.copyOf(10))
        // The message carries the path, the needed head length 2n + 13 and the actual length 10.
        val short = assertThrows(RuntimeException::class.java) { ArrayMetadata(DefaultByteBufferProvider(dir.path).getOrCreate("buckets.dat", true)) }
        assertEquals(Res.format(Res.MappedFileException_1, file.path, typeLength * 2 + 13, 10), short.message)
    }

    @Test
    fun packedBooleansAcrossWordBoundarySurviveSetAndReopen() {
        // As DecimalSelector opens a measure's null flags.
        val provider = DefaultByteBufferProvider(dir.path)
        // These indexes sit on both sides of the 64-bit word boundaries at 63/64 and 127/128.
        val set = setOf(0, 62, 63, 64, 65, 127, 128, 130)
        // add answers the new element's index. Index 66 is added true and cleared at once, and 1
        // is set and cleared, so neither survives.
        MutableCanSetListBoolean(ListBooleanMetadata(provider.getOrCreate("flags.dat", false))).use { flags ->
            for (i in 0 until 131) assertEquals(i, flags.add(i in set || i == 66))
            flags[66] = false
            flags[1] = true
            flags[1] = false
            assertEquals(131, flags.count)
            assertEquals((0 until 131).filter { it in set }, (0 until 131).filter { flags[it] })
            flags.force()
        }
        // Reopened writable: 130 and 64 are cleared and one true is appended at index 131.
        MutableCanSetListBoolean(ListBooleanMetadata(DefaultByteBufferProvider(dir.path).getOrCreate("flags.dat", false))).use { flags ->
            assertEquals(131, flags.count)
            assertEquals((0 until 131).filter { it in set }, (0 until 131).filter { flags[it] })
            flags[130] = false
            flags[64] = false
            flags.add(true)
            flags.force()
        }
        // Read-only, as MeasureDecimalBackup reads a backed-up flags file.
        MutableCanSetListBoolean(ListBooleanMetadata(File(dir, "flags.dat").path, isReadonly = true)).use { flags ->
            assertEquals(132, flags.count)
            // 132 entries; 64 and 130 are now false and 131 is true.
            assertEquals(listOf(0, 62, 63, 65, 127, 128, 131), (0 until 132).filter { flags[it] })
        }

        // MutableListBoolean keeps whole words in a sparse MutableListLong: a leading all-false
        // word is not stored.
        MutableListBoolean(ListBooleanMetadata(provider.getOrCreate("sparse.dat", false))).use { flags ->
            for (i in 0 until 130) flags.add(i == 64 || i == 129)
            // Bits 64 and 129 fall in the second and third words, leaving the first word all
            // false.
            flags.force()
        }
        // Reopened read-only, the count and both set bits come back.
        MutableListBoolean(ListBooleanMetadata(DefaultByteBufferProvider(dir.path).getOrCreate("sparse.dat", true))).use { flags ->
            assertEquals(130, flags.count)
            assertEquals(listOf(64, 129), (0 until 130).filter { flags[it] })
        }
    }
}
