/*
 * Runs metadata, save and computing commands on a cube, backs it up midway, then reopens and
 * continues. It then rebuilds the cube twice into fresh folders with transactionLogRedo: once from
 * the command log alone, once from the backup plus the log written after it. Each rebuilt folder
 * is opened by a new server and must give the same select text as the live cube. A failed command
 * and a reopen between commands must not break the log's continuity.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.tools.CubeTool
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Commands that change a cube (metadata, save, computing) are written by the server to the cube's
 * folder, ids going on after a reopen, and CubeTool.transactionLogRedo rebuilds the same cube in another
 * folder from that log alone, or from a backup plus the part of the log written after it.
 */
class CommandLogRedoTest {
    /**
     * The computed Total member is read with the rest, so the rebuilt cubes must replay the
     * computing step too.
     */
    private val select = """{"type":"select.v3","dimensions":["Year","Account"],"measures":["Amount"],"filter":[]}"""

    @Test
    fun logRebuildsTheCube() {
        TestServer().use { s ->
            // a cube dropped and created again under its name logs into its new folder
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
            // Dropping and recreating Sales means the log in the new folder must not hold commands
            // from the dropped cube.
            s.run("Sales", """{"type":"updateMetadata.v1","action":"drop","metadataType":"Cube","name":"Sales"}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Sales"}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"2020"},{"type":"member.v1","name":"2021"}]}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Account","ownerUniqueName":"Sales"}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Account","items":[{"type":"member.v1","name":"A1"},{"type":"member.v1","name":"A2"},{"type":"member.v1","name":"Total"}]}""")
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}}""")
            // The input holds an empty line between two rows, so redo must accept the save body
            // exactly as sent.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Account"],"measures":["Amount"],"fixedDimensions":[]}""",
                "[1.5,\"0:2020\",\"0:A1\"]\n\n[2,\"0:2020\",\"1:A2\"]\n")
            // The backup file sits in the server root, beside the cube folder, so it is not mixed
            // with the cube's log files.
            val backup = File(s.root, "Sales.bak")
            ByteArrayOutputStream().use {
                s.server.execute("Sales", JsonHelper.mapper.readValue("""{"type":"backup.v1","target":{"type":"direct.v1"}}""", CommandInfo::class.java),
                    ByteArrayInputStream(ByteArray(0)), it)
                backup.writeBytes(it.toByteArray())
            }
            // a refused command rolls its transaction back, so its id never reaches the log
            assertThrows(RuntimeException::class.java) {
                // Sales.Region does not exist, so this member create fails.
                s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Region","items":[{"type":"member.v1","name":"North"}]}""")
            }
            // An increment save adds to stored values: 2020/A1 becomes 1.5 + 1 = 2.5, and 2021/A1
            // gets 7.
            s.run("Sales", """{"type":"save.v3","dimensions":["Year","Account"],"measures":["Amount"],"fixedDimensions":[],"isIncrement":true}""",
                "[7,\"1:2021\",\"0:A1\"]\n[1,\"0:2020\",\"0:A1\"]\n")
            // Reopening between commands checks that logging goes on in the same log after a
            // restart.
            s.reopen()
            // Total = A1 + A2 for each year; for 2020 that is 2.5 + 2 = 4.5, as asserted below.
            s.run("Sales", """{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[],
                "expressionItems":[{"type":"aggOprt","expressLeft":"Total","expressRight":[{"name":"A1","aggOprt":"+"},{"name":"A2","aggOprt":"+"}]}]}""")
            val rows = s.run("Sales", select)
            assertTrue(rows.contains("[2.5,\"0:2020\",\"0:A1\"]") && rows.contains("[4.5,0,\"2:Total\"]"), rows)

            val logs = File(s.root, "Sales")
            // Every command, before and after the reopen, lands in one log file in the cube
            // folder.
            assertEquals(listOf("commands_1_0.log"), logs.list()!!.filter { it.startsWith("commands") })

            // An empty backup path rebuilds from the log alone; the backup path restores the
            // backup first and replays only what follows it.
            for (backupPath in listOf("", backup.path)) {
                val target = Files.createTempDirectory("redo").toFile()
                try {
                    CubeTool().transactionLogRedo(target.path, "Sales", backupPath, logs.path)
                    // A fresh server on the rebuilt folder must give the same select text as the
                    // live cube.
                    TestServer(target).use { assertEquals(rows, it.run("Sales", select), "backup: $backupPath") }
                } finally {
                    // Each rebuild gets its own temp folder, removed even when the assertion
                    // fails.
                    target.deleteRecursively()
                }
            }
        }
    }
}
