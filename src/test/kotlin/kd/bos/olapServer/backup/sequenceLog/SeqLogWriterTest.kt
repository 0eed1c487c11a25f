package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.nio.file.Files

import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter.Companion.writeString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The command log is split into files of fileMaxNumber ids and every zipFilesCount closed files are
 * zipped; reading from a version goes through zipped and plain files in id order.
 */
class SeqLogWriterTest {
    @Test
    fun splitAndZippedLogIsReadInOrder() {
        val dir = Files.createTempDirectory("seqLog").toFile()
        try {
            SeqLogWriter(dir.path, "commands", ".log", ".logz", 3, 2, 10).use { writer ->
                for (id in 1L..8L) {
                    writer.writeString(id, "cmd$id")
                    writer.flush()
                }
                // the first two full files are zipped in the background
                val deadline = System.currentTimeMillis() + 10_000
                // Polls every 20 ms and gives up after 10 s, so a stuck zip fails the check below
                // instead of hanging the test.
                while (!File(dir, "commands_1_5.logz").exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            }
            // Sorted, because File.list gives its names in no fixed order.
            assertEquals(listOf("commands_1_5.logz", "commands_6_8.log", "commands_9_8.log"), dir.list()!!.sorted())

            val log = SeqLogDirectoryEntry(SeqLogSetting(dir.path, "commands"), ".log", ".logz")
            // Collects every entry, as "id#text", from the given version onward.
            fun read(version: Long) = log.read(version).use { r -> generateSequence { if (r.hasNext()) r.next() else null }.toList() }
            assertEquals((1..8).map { "$it#cmd$it" }, read(1))
            // Reading from 4 starts partway through the zipped file.
            assertEquals((4..8).map { "$it#cmd$it" }, read(4))
            assertEquals((7..8).map { "$it#cmd$it" }, read(7))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun idsAfterAFlushedGapPassOnAtOnce() {
        val seen = mutableListOf<Long>()
        val customer = FaultToleranceCustomer<String>(10, 1) { id, _ -> seen.add(id) }
        // Id 1 never arrives; flush passes 2 on despite the gap, and 3 then follows at once.
        customer.deal(2, "b")
        customer.flush()
        customer.deal(3, "c")
        assertEquals(listOf(2L, 3L), seen)
    }
}
