/*
 * Builds a small cube on one test server, backs it up as a v3 stream, then partitions it and backs
 * it up again as a v4 stream. A second server restores both streams under new names, reopens, and
 * must return the same select output as the source at each stage. Select output is compared as
 * whole text, so dimension, measure and row order must match exactly. A recovery into a name that
 * is already open must fail and leave the loaded cube untouched.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * backup.v1 answers with the cube's backup stream; recovery.v1 restores that stream, under a new
 * name, into another database folder.
 */
class BackupRecoveryTest {
    /**
     * Reads both dimensions and both measures with no filter; the same text is run before and
     * after partitioning and on the restored cubes, so outputs can be compared directly.
     */
    private val select = """{"type":"select.v3","dimensions":["Year","Account"],"measures":["Amount","Note"],"filter":[]}"""

    /**
     * Runs backup.v1 with a direct.v1 target, which sends the backup stream back in the response;
     * the request body is empty.
     */
    private fun backup(s: TestServer): ByteArray {
        val response = ByteArrayOutputStream()
        s.server.execute("Sales", JsonHelper.mapper.readValue("""{"type":"backup.v1","target":{"type":"direct.v1"}}""", CommandInfo::class.java),
            ByteArrayInputStream(ByteArray(0)), response)
        return response.toByteArray()
    }

    /**
     * The cube name is both the execute target and the name the restored cube takes; the backup
     * bytes are the request body and the response is discarded.
     */
    private fun recover(s: TestServer, cubeName: String, backup: ByteArray) {
        s.server.execute(cubeName, JsonHelper.mapper.readValue("""{"type":"recovery.v1","cubeName":"$cubeName","source":{"type":"direct.v1"}}""", CommandInfo::class.java),
            ByteArrayInputStream(backup), ByteArrayOutputStream())
    }

    @Test
    fun restoredCubeHoldsTheSameRows() {
        // Amount is a nullable decimal and Note has no properties, so Note takes text in one row
        // and a number in another.
        TestServer().use { source ->
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Sales"}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"2020"},{"type":"member.v1","name":"2021"}]}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Account","ownerUniqueName":"Sales"}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Account","items":[{"type":"member.v1","name":"A1"},{"type":"member.v1","name":"A2"}]}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal","allowNull":"true"}}""")
            source.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Note","ownerUniqueName":"Sales"}""")
            // The middle row leaves Amount null and the last leaves Note null, so the restore must
            // keep nulls in both measures.
            source.run("Sales", """{"type":"save.v3","dimensions":["Year","Account"],"measures":["Amount","Note"],"fixedDimensions":[]}""",
                "[1.5,\"abc\",\"0:2020\",\"0:A1\"]\n[null,12,\"0:2020\",\"1:A2\"]\n[7,null,\"1:2021\",\"0:A1\"]\n")
            val rows = source.run("Sales", select)
            // Passing rows as the message prints the whole output on failure; the second row's
            // Year is expected as a bare 0, not "0:2020".
            assertTrue(rows.contains("[1.5,\"abc\",\"0:2020\",\"0:A1\"]") && rows.contains("[null,12,0,\"1:A2\"]"), rows)

            val backup = backup(source)
            // The first 23 bytes of a backup of an unpartitioned cube must equal the v3 header
            // constant.
            assertEquals(BackupConstant.backupFileHeader_v3, String(backup, 0, 23))

            // a partitioned cube is written as a v4 stream, its keys grouped by partition
            source.run("Sales", """{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","ownerUniqueName":"Sales","items":[{"type":"partition.v1","name":"Account"}]}""")
            // Partitioning must keep every row, checked by comparing line counts, since row order
            // may change.
            val partitionedRows = source.run("Sales", select)
            assertEquals(rows.lines().size, partitionedRows.lines().size, partitionedRows)
            val partitioned = backup(source)
            assertEquals(BackupConstant.backupFileHeader_v4, String(partitioned, 0, 23))

            // A separate server, so recovery writes into a database folder the source never
            // touched.
            TestServer().use { target ->
                recover(target, "Copy", backup)
                recover(target, "Parts", partitioned)
                // Reopening makes the checks below read the restored cubes as loaded from disk,
                // not as left in memory by recovery.
                target.reopen()
                // The restored cube takes the name given to recovery, not the source name Sales.
                assertEquals("Copy", target.server.olapWorkspace.getCubeWorkspace("Copy").metadata.name)
                assertEquals(rows, target.run("Copy", select))
                assertTrue(target.server.olapWorkspace.getCubeWorkspace("Parts").metadata.enabledPartition)
                // The v4 stream must restore partitioning as well as the rows in partitioned
                // order.
                assertEquals(partitionedRows, target.run("Parts", select))

                // a loaded cube is never overwritten
                val refused = assertThrows(RuntimeException::class.java) { recover(target, "Copy", partitioned) }
                assertEquals("cube copy is already open.", refused.message!!.lowercase())
                // The refused recovery must leave the open Copy's rows unchanged.
                assertEquals(rows, target.run("Copy", select))
            }
        }
    }
}
