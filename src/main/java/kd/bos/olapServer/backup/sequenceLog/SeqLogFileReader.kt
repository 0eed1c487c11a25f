/*
 * Reads a UTF-8 text stream line by line, keeping one line of look-ahead in _line. hasNext checks
 * the look-ahead, while next and readLine return it and fetch the following line. skip moves the
 * look-ahead past the lines whose parsed log id is below a version.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kd.bos.olapServer.tools.Res

/**
 * Reader for sequence log files, each line is one entry of the file.
 */
class SeqLogFileReader(input: InputStream) : ISeqLogReader {
    private val _reader: BufferedReader
    private var _line: String?
    override fun hasNext(): Boolean {
        return _line != null
    }

    override fun next(): String {
        val result = _line
        if (result != null) {
            _line = _reader.readLine()
        }

        return result ?: throw Res.getRuntimeException(Res.CommonException_9)
    }

    override fun close() {
        _reader.close()
    }

    // Moves to the first line whose log id is at least version.
    fun skip(version: Long) {
        var line = _line
        while (line != null) {
            val logId = SeqLogSetting.tryParseLogId(line)
            // Lines whose id parses to Long.MIN_VALUE never stop the scan, so they are skipped
            // too.
            if (logId != Long.MIN_VALUE && logId >= version) {
                break
            }

            line = _reader.readLine()
        }

        // If no line qualifies, _line becomes null and hasNext turns false.
        _line = line
    }

    /**
     * Works like next, but returns null at the end instead of throwing.
     */
    fun readLine(): String? {
        val result = _line
        if (result != null) {
            _line = _reader.readLine()
        }

        return result
    }

    init {
        _reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        // Primes the look-ahead, so an empty stream gives null and hasNext is false at once.
        _line = _reader.readLine()
    }
}
