/*
 * Owns the file currently being written for a sequence log and the id range it covers. write
 * appends a command and raises end to the highest id seen. read flushes and reads the active file
 * in the same way as SeqLogFileEntry. splitFile closes the active file, renames it after its
 * current range, starts a new file from end+1 and returns an entry for the finished file.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import kd.bos.olapServer.common.Paths
import kotlin.math.max

/**
 * Manages the current SeqLogFileWriter and splits the log into files.
 */
class SeqLogFileWriterManager : SeqLogEntry, Closeable {
    private val logDirectory: String
    private val filePrefix: String
    private val fileSuffix: String
    private var _start: Long
    private var _end: Long

    private var _file: File
    private var _writer: SeqLogFileWriter

    /**
     * Builds the file path from the directory and a name made of prefix, start, end and suffix.
     */
    constructor(logDirectory: String, _start: Long, _end: Long, filePrefix: String, fileSuffix: String) : this(
            logDirectory, _start, _end, filePrefix, fileSuffix,
            Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toString())

    constructor(logDirectory: String, _start: Long, _end: Long, filePrefix: String, fileSuffix: String, filePath: String)
            : super(SeqLogSetting(logDirectory, filePrefix)) {
        this.logDirectory = logDirectory
        this._start = _start
        this._end = _end
        this.filePrefix = filePrefix
        this.fileSuffix = fileSuffix
        _file = File(filePath)
        _writer = SeqLogFileWriter(_file)
    }

    override val start: Long
        get() = _start

    override val end: Long
        get() = _end

    fun write(id: Long, command: Any) {
        // Ids must be positive; zero or a negative id throws IllegalArgumentException before
        // anything is written.
        require(id > 0) { "id($id) must >= 0" }
        _writer.write(command)
        // max keeps end from going down: with end 10, writing id 7 leaves it at 10.
        _end = max(_end, id)
    }

    override fun read(version: Long): ISeqLogReader {
        // Flushing first lets the new reader see bytes that are still buffered.
        flush()

        if (version > _end) {
            throw IllegalArgumentException("Should not read $_file.")
        }

        val reader = SeqLogFileReader(FileInputStream(_file))
        if (version > _start) {
            reader.skip(version)
        }

        return reader
    }

    fun splitFile(): SeqLogFileEntry {
        flush()

        _writer.close() // else cannot rename file
        val result: File = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toFile()
        require(_file.renameTo(result)) { "$_file rename to $result failed!" }
        // Example: a file covering 1..50 is renamed and the new range begins at 51, while end
        // stays 50 until the next write.
        _start = _end + 1

        // The new file's name is built from start 51 and end 50 in the example above.
        _file = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toFile()
        _writer = SeqLogFileWriter(_file)

        return SeqLogFileEntry(result.name, SeqLogSetting(logDirectory, filePrefix))
    }

    fun flush() {
        _writer.flush()
    }

    override fun close() {
        _writer.close()
    }
}
