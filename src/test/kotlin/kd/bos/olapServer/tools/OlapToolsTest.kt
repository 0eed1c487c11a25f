/*
 * Drives the OlapTools command-line entry in-process and checks what it prints or writes. The
 * covered tools handle the LSN control file, parsing of redo pages produced by the replication
 * classes, reading cube folders, total backup and recovery, recovery from a backup stream,
 * desensitization, metadata downgrade and reading by partition. Cubes are built through
 * TestServer. Where a tool reads a cube the server built, the server is closed first. Printed
 * output is captured by swapping System.out for the length of one call, so tests compare printed
 * lines.
 */
package kd.bos.olapServer.tools

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.HashMap

import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.replication.IReplicationMaster
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.MasterLSNContext
import kd.bos.olapServer.replication.RedoBuffer
import kd.bos.olapServer.replication.WritedRedoFile
import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.transactions.TransactionStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OlapToolsTest {
    /**
     * A fresh temporary folder for each test instance; JUnit creates one instance per test method
     * by default, and cleanUp deletes the folder after each test.
     */
    private val dir: File = Files.createTempDirectory("olapTools").toFile()

    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Runs the tools entry and returns what it printed. */
    private fun tools(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        // The PrintStream flushes automatically and uses UTF-8, so everything the tool prints
        // reaches the buffer. The old stream is restored in finally even when the tool throws, so
        // later tests still print to the console.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            OlapTools.main(arrayOf(*args))
        } finally {
            System.setOut(old)
        }
        // Windows line ends become \n, so the expected strings match on any platform.
        return out.toString("UTF-8").replace("\r\n", "\n")
    }

    @Test
    fun lsnControlIsWrittenAndReadBack() {
        val control = File(dir, "control").path
        // Reading a control file that does not exist yet prints null rather than failing.
        assertEquals("null\n", tools("readLSNControl", control))
        tools("updateLSNControl", control, "8192", "16384")
        // The file is 16 bytes for the two numbers, 8 bytes each, and they read back as the pair
        // (8192, 16384).
        assertEquals(16, File(control).length())
        assertEquals("(8192, 16384)\n", tools("readLSNControl", control))
        // a start past the end is refused when read back
        tools("updateLSNControl", control, "16384", "8192")
        // updateLSNControl writes the reversed pair without complaint; only reading it back fails,
        // with the file path in the message.
        val ex = assertThrows(RuntimeException::class.java) { tools("readLSNControl", control) }
        assertEquals("Failed to read the control file $control.", ex.message)
    }

    @Test
    fun aToolNamedWithTooFewArgumentsPrintsTheUsage() {
        // parseRedo given only one of its arguments prints the usage text instead of throwing.
        assertTrue(tools("parseRedo", "0").startsWith("usage: OlapTools"))
    }

    @Test
    fun parseRedoWritesEachRecordUnderItsPageHead() {
        // redo pages written as the master writes them: LocalRedo records merged into RedoBuffer pages
        val redoDir = File(dir, "redo").apply { mkdirs() }
        // The page buffer and the redo file share this LSN context starting at 0; its currentPage
        // is checked after writing.
        val lsn = MasterLSNContext(0)
        val file = WritedRedoFile(redoDir.path, lsn, 0)
        val pages = RedoBuffer(lsn) { file.writePage(it) }
        // Only tryMerge does work here: it hands LocalRedo's record buffers to the page buffer.
        // Every other master member does nothing.
        val redo = LocalRedo(object : IReplicationMaster {
            override fun tryMerge(buffer: ByteBuffer) = pages.tryMerge(buffer)
            override fun syncSlaves(syncPoint: Long) {}
            override fun start() {}
            override fun totalBackup() {}
            override fun incrementBackup() {}
            override fun checkCanTotalBackup() {}
            override val displayInfo = HashMap<String, Any>()
            override fun close() {}
        })
        val longCommand = "{\"name\":\"" + "x".repeat(9000) + "\"}"
        redo.addDDLRecord(7, 3, """{"type":"updateMetadata.v1"}""")
        // One measure with value 42 for row 5 in partition 0; parseRedo prints the partition and
        // the row but not the value.
        redo.addUpdateRecord(7, 3, 0, 5, object : IMeasureValues {
            override val count = 1
            override fun get(measureIndex: Int): Any? = 42
        })
        redo.addTranStatusRecord(7, 3, TransactionStatus.Committed)
        // longer than a page: written in two parts on two pages, parsed back as one command
        redo.addDDLRecord(8, 3, longCommand)
        // forceMerge pushes the records LocalRedo still holds into the page buffer. The page
        // buffer and then the file are closed, in the order the data flows, so every page is
        // written before parseRedo reads the folder.
        redo.forceMerge()
        pages.close()
        file.close()
        // Three pages were written, so currentPage stands at 3 * 8192 = 24576, the end of the
        // range parseRedo is given.
        assertEquals(3 * 8192L, lsn.currentPage)

        val parsed = File(dir, "redo.txt")
        tools("parseRedo", "0", lsn.currentPage.toString(), redoDir.path, parsed.path)
        val lines = parsed.readLines()
        // The head holds a page offset, a 0 and a timestamp. The time varies, so only its shape is
        // matched, and each line is reduced to the offset plus the record text.
        val head = Regex("""^\[(\d+) 0 \d{4}-\d\d-\d\d \d\d:\d\d:\d\d] (.*)$""")
        // The three short records are listed under the page at 0, and the long command appears
        // once, whole, under the page at 16384.
        assertEquals(listOf(
            "0 cubeID: 3, tid: 7, {\"type\":\"updateMetadata.v1\"}",
            "0 cubeID: 3, tid: 7, update, partitionID: 0, rowIndex: 5",
            "0 cubeID: 3, tid: 7, tranStatus: Committed",
            "16384 cubeID: 3, tid: 8, $longCommand"
        ), lines.map { line -> head.find(line)!!.groupValues.let { it[1] + " " + it[2] } })

        // a range starting past the pages written finds no redo file
        val ex = assertThrows(RuntimeException::class.java) {
            // The range 16777216 to 16785408 spans 8192, and the folder it is read from does not
            // exist.
            tools("parseRedo", "16777216", "16785408", File(dir, "none").path, parsed.path)
        }
        assertTrue(ex.message!!.startsWith("The folder of the redo file"), ex.message)
    }

    /** A cube Sales(Region; Amount decimal, Note object) with two rows, made through the server. */
    private fun sales(s: TestServer) {
        s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
        s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"Sales"}""")
        s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Region","items":[{"type":"member.v1","name":"North"},{"type":"member.v1","name":"South"}]}""")
        s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}}""")
        s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Note","ownerUniqueName":"Sales","properties":{"dataType":"object"}}""")
        // North gets Amount 10.5 and Note n, and South gets 20 and s; these are the savedRows the
        // tests expect back.
        save(s, "[10.5,\"n\",\"0:North\"]\n[20,\"s\",\"1:South\"]")
    }

    private fun save(s: TestServer, rows: String) {
        s.run("Sales", """{"type":"save.v3","dimensions":["Region"],"measures":["Amount","Note"],"fixedDimensions":[]}""", rows)
    }

    /** What the tools entry reads from a cube through CubeFactory, less its metadata entries. */
    private fun rows(cubePath: File) = tools("readCube", cubePath.path).lines().filter { it.isNotEmpty() && !it.startsWith("metadata") }

    /**
     * Lines as readCube prints them: each keys line has an empty partition name between the two
     * spaces (readCubeByPartition shows the member there). Measure values follow in row order,
     * with decimals shown to six places.
     */
    private val savedRows = listOf("keys  0", "keys  1",
        "measure  Amount 10.500000", "measure  Amount 20.000000", "measure  Note n", "measure  Note s")

    @Test
    fun readCubeAndTotalBackupRecovery() {
        TestServer().use { s ->
            sales(s)
            // Closed so that readCube opens the cube folder by itself.
            s.server.close()
            assertEquals(savedRows, rows(File(s.root, "Sales")))
            // Each metadata line ends with a name; the cube, dimension, members, measures and the
            // decimal type all appear among them.
            val names = tools("readCube", File(s.root, "Sales").path).lines().filter { it.startsWith("metadata") }.map { it.substringAfterLast(' ') }
            assertTrue(names.containsAll(listOf("Sales", "Region", "North", "South", "Amount", "decimal", "Note")), names.toString())

            val backup = File(dir, "backup")
            tools("totalBackup", s.root.path, backup.path)
            // A total backup writes one .backup file per cube plus index.json.
            assertEquals(setOf("Sales.backup", "index.json"), backup.list()!!.toSet())
            // a second backup into the same directory replaces the first
            tools("totalBackup", s.root.path, backup.path)
            assertEquals(setOf("Sales.backup", "index.json"), backup.list()!!.toSet())
            // The target must be a directory; a file path is refused, and the path appears in the
            // message.
            val ex = assertThrows(RuntimeException::class.java) { tools("totalBackup", s.root.path, File(backup, "index.json").path) }
            assertEquals("${File(backup, "index.json").path} is a file, but required a directory.", ex.message)

            // After the backup, North gets 99 and x, so the database is no longer empty and no
            // longer matches the backup.
            s.reopen()
            save(s, "[99,\"x\",\"0:North\"]")
            s.server.close()
            val ex2 = assertThrows(RuntimeException::class.java) { tools("totalRecovery", backup.path, s.root.path) }
            assertEquals("Recovery needs an empty database, but it already holds cubes.", ex2.message)
            // restored into an empty database: the rows as they were when backed up
            val fresh = File(dir, "fresh")
            // The fresh folder is never created by the test, so recovery creates it. The restored
            // rows are savedRows, without the 99 saved after the backup.
            tools("totalRecovery", backup.path, fresh.path)
            assertEquals(savedRows, rows(File(fresh, "Sales")))
        }
    }

    @Test
    fun cubeFactoryRecoveryRestoresABackupStream() {
        TestServer().use { s ->
            sales(s)
            val out = ByteArrayOutputStream()
            // backup.v1 with a direct target writes the whole backup to out; the empty payload is
            // enough.
            s.server.execute("Sales", JsonHelper.mapper.readValue("""{"type":"backup.v1","target":{"type":"direct.v1"}}""", CommandInfo::class.java), "".byteInputStream(), out)
            val backup = out.toByteArray()
            // The first 23 bytes of the backup are its header text.
            assertEquals("Kingdee Shrek backup v3", String(backup, 0, 23))
            // CubeFactory.recovery reads the stream after the header and the version
            val stream = File(dir, "stream").apply { writeBytes(backup.copyOfRange(31, backup.size)) }
            // The version is given to the tool as the argument 3, and the restored cube is written
            // to dir/Sales.
            tools("recovery", "3", "Sales", dir.path, stream.path)
            assertEquals(savedRows, rows(File(dir, "Sales")))
            // a broken stream leaves no half-restored cube behind
            stream.writeBytes(backup.copyOfRange(31, 60))
            assertThrows(Exception::class.java) { tools("recovery", "3", "Broken", dir.path, stream.path) }
            assertFalse(File(dir, "Broken").exists())
        }
    }

    @Test
    fun desensitizationNullsEveryValueAndKeepsTheRows() {
        TestServer().use { s ->
            sales(s)
            s.server.close()
            tools("databaseDesensitization", File(s.root, "Sales").path)
            // The Note heap file is left empty, so no object value survives, while the keys of
            // both rows stay.
            assertEquals(0, File(s.root, "Sales/Note/heap.yxw").length())
            assertEquals(listOf("keys  0", "keys  1", "measure  Amount null", "measure  Amount null",
                "measure  Note null", "measure  Note null"), rows(File(s.root, "Sales")))
            // the cube opens again and takes new values; the other row keeps only nulls
            s.reopen()
            save(s, "[7,\"again\",\"0:North\"]")
            s.server.close()
            // Row 0 now reads 7.000000 and again, and row 1 still reads null for both measures.
            assertEquals(listOf("keys  0", "keys  1", "measure  Amount 7.000000", "measure  Amount null",
                "measure  Note again", "measure  Note null"), rows(File(s.root, "Sales")))
        }
    }

    @Test
    fun downgradedMetadataOpensAgain() {
        TestServer().use { s ->
            sales(s)
            s.server.close()
            val cube = File(s.root, "Sales")
            // The three cube.meta files are replaced by cube.json, which names the members and
            // measures.
            tools("downgradeMetadata", cube.path)
            assertFalse(File(cube, "cube.metaE").exists() || File(cube, "cube.metaB").exists() || File(cube, "cube.metaH").exists())
            val json = JsonHelper.mapper.readTree(File(cube, "cube.json"))
            assertEquals(listOf("North", "South"), json["dimensions"][0]["members"].map { it["name"].asText() })
            assertEquals(listOf("Amount", "Note"), json["measures"].map { it["name"].asText() })
            // A second run on the downgraded folder prints a notice instead of throwing.
            assertEquals("目录 ${cube.path} 没有 MMF 版本的元数据，无需降级！\n", tools("downgradeMetadata", cube.path))
            // the server imports cube.json back into its metadata files
            s.reopen()
            // Opening the cube imports cube.json, and the members come back in the order they were
            // created.
            val metadata = s.server.olapWorkspace.getCubeWorkspace("Sales").metadata
            assertEquals(listOf("North", "South"), metadata.dimensions["Region"].members.map { it.name })
            s.server.close()
            // After the server closes, cube.metaE is present again and the data reads as it did
            // before the downgrade.
            assertTrue(File(cube, "cube.metaE").exists())
            assertEquals(savedRows, rows(cube))
        }
    }

    @Test
    fun readCubeByPartition() {
        TestServer().use { s ->
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
            for ((dimension, members) in listOf("Region" to listOf("North", "South"), "Year" to listOf("Y1", "Y2"))) {
                s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"$dimension","ownerUniqueName":"Sales"}""")
                s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.$dimension","items":[""" +
                        members.joinToString(",") { """{"type":"member.v1","name":"$it"}""" } + "]}")
            }
            s.run("Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}}""")
            // The repair action with a Partition item makes Year the partition dimension before
            // any data is saved.
            s.run("Sales", """{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","ownerUniqueName":"Sales","items":[{"type":"partition.v1","name":"Year"}]}""")
            // Row [3,0,1] reuses the numbers given earlier: Region 0 is North and Year 1 is Y2. Y2
            // therefore holds South first and then North, with 2 and 3.
            s.run("Sales", """{"type":"save.v3","dimensions":["Region","Year"],"measures":["Amount"],"fixedDimensions":[]}""",
                "[1,\"0:North\",\"0:Y1\"]\n[2,\"1:South\",\"1:Y2\"]\n[3,0,1]")
            s.server.close()
            // each partition holds the keys of the dimensions it is not partitioned by
            assertEquals(listOf("keys Y1 0", "measure Y1 Amount 1.000000",
                "keys Y2 1", "keys Y2 0", "measure Y2 Amount 2.000000", "measure Y2 Amount 3.000000"), rows(File(s.root, "Sales")))
        }
    }
}
