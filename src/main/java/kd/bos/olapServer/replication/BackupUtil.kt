/*
 * Keeps a tab-separated log named backup.record under the backup root, one row per backup: the
 * directory name, the start LSN and the end LSN. The constructor opens an appending printer and
 * caches the newest row, and writeBackupRecord appends a row and refreshes that cache. Every
 * lookup opens a fresh parser and reads the whole file from the top. copyRedo walks the rows in
 * file order to collect redo files for a replay, and close must be called to release the printer.
 */
package kd.bos.olapServer.replication

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.Res

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

/**
 * If backup.record is missing, this throws when mustExist is set and otherwise creates an empty
 * file.
 */
class BackupUtil(private val backupPath : String, mustExist: Boolean) : AutoCloseable {
    private val csvFormat = CSVFormat.DEFAULT.withDelimiter('\t')
    private val recordFile : String
    private val csvPrinter: CSVPrinter
    private var lastRecord : Triple<String, LSN, LSN>? = null
    init {
        val filepath = Paths.get(backupPath, "backup.record").toFile()
        if (!filepath.exists()) {
            if (mustExist) {
                throw Res.getRuntimeException(Res.BackupUtilExcetion_1, filepath)
            } else {
                filepath.createNewFile()
            }
        }
        recordFile = filepath.path
        // The stream opens in append mode, so existing rows survive and new rows go to the end.
        csvPrinter = CSVPrinter(PrintWriter(BufferedOutputStream(FileOutputStream(recordFile, true))), csvFormat)

        // A condition that always matches returns the final row, or null when the file is empty.
        var findRecord = findLastRecord{
            true
        }
        if (findRecord != null) {
            // Each row must have exactly three fields, or require throws IllegalArgumentException.
            require(findRecord.size() == 3)
            lastRecord = Triple(findRecord.get(0), findRecord.get(1).toLong(), findRecord.get(2).toLong())
        }
    }

    /**
     * Each call opens a new reader that skips any BOM, and callers close it through use.
     */
    private fun getCsvParse() : CSVParser {
        return csvFormat.parse(
                BufferedReader(
                        InputStreamReader(
                                BOMInputStream(FileInputStream(File(recordFile))),
                                Charsets.UTF_8)))
    }

    /**
     * Scans every row and keeps the last one the condition accepts.
     */
    private fun findLastRecord(condition: (CSVRecord) -> Boolean) : CSVRecord? {
        return getCsvParse().use { csvParse ->
            var itr = csvParse.iterator()
            var lastCsvRecord : CSVRecord? = null

            while(itr.hasNext()) {
                var cur = itr.next()
                if (condition(cur))
                    lastCsvRecord = cur
            }
            lastCsvRecord
        }
    }

    /**
     * Uses a ring buffer: with count 3 and five rows, slots hold rows 3, 4 and 2, and sorting by
     * index gives rows 2, 3, 4, oldest first.
     */
    private fun findLastCountRecord(count : Int) : Array<CSVRecord> {
        require(count > 0)
        return getCsvParse().use { csvParse ->
            var itr = csvParse.iterator()

            val lastCountRecords : Array<Pair<Int, CSVRecord>?> = arrayOfNulls(count)
            var recordCount = 0
            while(itr.hasNext()) {
                var cur = itr.next()
                lastCountRecords[recordCount % count] = Pair(recordCount, cur)
                recordCount ++
            }
            // With no more rows than count, slots 0 to recordCount-1 are filled in order and the
            // rest stay null, so only that prefix is kept.
            if (recordCount <= count) {
                lastCountRecords.toMutableList().subList(0, recordCount).map { it!!.second }.toTypedArray()
            } else {
                lastCountRecords.sortBy { it!!.first }
                lastCountRecords.map { it!!.second }.toTypedArray()
            }
        }
    }

    fun createBackupDir(type : BackupType): String {
        val suffix = if (type == BackupType.Increment) "-increment" else "-total"
        // The name has one-second resolution, so a second call of the same type within the same
        // second hits the exists check and throws.
        val dirName = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + suffix
        val newDir = Paths.get(backupPath, dirName).toFile()
        if (newDir.exists())
            throw IllegalArgumentException("备份目录${newDir}已存在")
        newDir.mkdir()
        return newDir.toString()
    }

    /**
     * Only the last path component is stored, and copyRedo later joins it back onto the backup
     * root.
     */
    fun writeBackupRecord(backupPath : String, start : LSN, end : LSN) {
        val index = backupPath.lastIndexOf(File.separatorChar)
        val filename = if (index == -1) {
            backupPath
        } else {
            backupPath.substring(index+1)
        }
        csvPrinter.printRecord(filename, start, end)
        csvPrinter.flush()
        lastRecord = Triple(filename, start, end)
    }

    val lastPoint : LSN get() {
        // Returns 0 when nothing has been recorded yet.
        val lastRecord = lastRecord ?: return 0
        return lastRecord!!.third
    }

    fun getBackupRecords(lastCount : Int = 10) : List<String> {
        return findLastCountRecord(lastCount).map { it.get(0) }
    }

    val lastTotalBackup : String get() {
        return findLastRecord{
            // Total backups are recorded with equal start and end, and the getter returns an empty
            // string when there is none.
            it.get(1) == it.get(2)
        }?.get(0) ?: ""
    }

    fun copyRedo(replayStart : LSN, replayEnd : LSN, destPath : String) {
        getCsvParse().use { csvParse ->
            val recordItr = csvParse.iterator()
            var notFoundFlag = true
            while(recordItr.hasNext()) {
                val csvRecord = recordItr.next()

                val start = csvRecord.get(1).toLong()
                val end = csvRecord.get(2).toLong()
                // Copying starts at the first row whose range [start, end) holds replayStart, and
                // every later row is then processed too.
                if (replayStart in start..(end-1) || !notFoundFlag) {
                    notFoundFlag = false
                    // A total backup inside the replay chain aborts the copy.
                    if (csvRecord.get(1) == csvRecord.get(2)) {
                        throw Res.getRuntimeException(Res.BackupUtilExcetion_3)
                    }
                    // Only the matching row begins at replayStart's file, and each later row
                    // begins at its own start.
                    val copyFirst = Math.max(csvRecord.get(1).toLong(), replayStart)
                    val firstFile = LSNUtil.fileLSN(copyFirst)
                    val lastFile = LSNUtil.fileLSN(csvRecord.get(2).toLong())
                    var cur = firstFile
                    while (cur <= lastFile) {
                        val curName = LSNUtil.getFileName(cur)
                        val source = Paths.get(backupPath, csvRecord.get(0), curName)
                        if (!source.toFile().exists())
                            throw Res.getRuntimeException(Res.BackupUtilExcetion_4, source)
                        // The cursor advances before the size check, so the continue below still
                        // makes progress.
                        cur = LSNUtil.nextFileLSN(cur)
                        // 只有备份的日志文件大小达到最大，或该备份终点即重放终点时才拷贝
                        if (source.toFile().length() < RedoFile.fileSize) {
                            if (csvRecord.get(2).toLong() != replayEnd)
                                continue
                        }
                        // Files.copy without options throws if the target file already exists.
                        Files.copy(source, Paths.get(destPath, curName))
                    }
                }
            }
            // Thrown when no row covers replayStart.
            if (notFoundFlag)
                throw  Res.getRuntimeException(Res.BackupUtilExcetion_2)
        }
    }

    fun getControlConfig(dir : String) : ControlConfig {
        // Uses the newest row for that directory name and returns its start and end.
        val record = findLastRecord{
            it.get(0) == dir
        } ?: throw Res.getRuntimeException(Res.BackupUtilExcetion_5, dir)
        return ControlConfig(record.get(1).toLong(), record.get(2).toLong())
    }

    override fun close() {
        // Closing the printer releases the appending file stream.
        csvPrinter.close()
    }
}
