/*
 * Reads redo pages within an LSN range and writes their records as text to a single file, each
 * prefixed with its page's LSN, version and formatted timestamp. DDL records that arrive in parts
 * are held per cube in UnCompleteDdlRecords until the part marked as end arrives. They are then
 * written once, as one consolidated record.
 */
package kd.bos.olapServer.tools

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import kd.bos.olapServer.replication.IDDLRecord
import kd.bos.olapServer.replication.IRedoRecord
import kd.bos.olapServer.replication.ReadedRedoFile
import kd.bos.olapServer.replication.SlaveLSNContext

class RedoParser(
    private val startLSN: Long,
    private val endLSN: Long,
    private val redoPath: String,
    private val parseFilePath:String){

    /**
     * Keyed by cube id; holds the merged DDL parts seen so far for cubes whose DDL has not yet
     * ended.
     */
    private var UnCompleteDdlRecords = HashMap<Int, IRedoRecord>()

    fun parse() {
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN)
        val redoFile = ReadedRedoFile(redoPath, slaveLSNContext)
        val parseFile = File(this.parseFilePath)

        // Checked before opening, because FileOutputStream creates or truncates the target file.
        if (parseFile.isDirectory) {
            throw java.lang.RuntimeException("${this.parseFilePath} is a directory, but required a file.")
        }
        BufferedWriter(OutputStreamWriter(FileOutputStream(parseFile))).use { writer ->
            while (redoFile.hasNext()) {
                val page = redoFile.next()

                val lsn = page.LSN
                val version = page.version
                val timestamp = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                        .apply {
                            applyPattern("yyyy-MM-dd HH:mm:ss")
                        }.format(page.timestamp)

                // The record's string form follows this head directly; no separator is added here.
                val lineHead = "[$lsn $version $timestamp] "
                while(page.hasNext()){
                    val record = page.next()
                    if (record is IDDLRecord) {
                        parseDDLRecord(lineHead, record, writer)
                    } else {
                        writer.append(lineHead + record)
                    }
                }
            }

        }

    }

    @Throws(IOException::class)
    private fun parseDDLRecord(lineHead: String, record: IDDLRecord, writer: Writer) {
        // With parts A, B and C for one cube: A is stored, B.consolidate(A) replaces it, and C,
        // marked as end, yields C.consolidate(AB), which is written under C's page head and then
        // removed. A single part already marked as end is written directly, and parts never
        // followed by an end part are not written.
        val ddlRecord = UnCompleteDdlRecords[record.cubeId]
        if (ddlRecord == null) {
            if (record.isEofDDL) {
                writer.append(lineHead + record)
            } else {
                UnCompleteDdlRecords[record.cubeId] = record
            }
        } else {
            val conRecord = record.consolidate(ddlRecord)
            UnCompleteDdlRecords[record.cubeId] = conRecord
            if (!record.isEofDDL) return
            writer.append(lineHead + conRecord)
            UnCompleteDdlRecords.remove(record.cubeId)
        }
    }


}
