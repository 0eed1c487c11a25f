/*
 * Appends versioned commands to a chain of log files whose ID ranges end one below multiples of
 * fileMaxNumber, and compresses finished files in groups of zipFilesCount on a thread pool. Writes
 * go through a FaultToleranceCustomer whose callback splits the current file at a boundary before
 * writing. The entry array shared with readers is swapped only under the write side of _lock,
 * while each reader holds the read side until closed. close flushes, stops new zip work and waits
 * for running zip tasks.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.computingEngine.thread.DefaultThreadFactory

class SeqLogWriter(private val rootPath: String,
                   private val filePrefix: String,
                   fileSuffix: String,
                   private val zipSuffix: String,
                   private val fileMaxNumber: Long,
                   private val zipFilesCount: Int,
                   faultToleranceSize: Int,
                   private val threadPool: ExecutorService = defaultZipThreadPool) : Closeable {
    companion object {
        /**
         * At least four threads, an unbounded queue, and idle core threads time out after one
         * second.
         */
        private val defaultZipThreadPool = ThreadPoolExecutor(maxOf(4, availableProcessors / 8), maxOf(4, availableProcessors / 8),
                1000L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(), DefaultThreadFactory("SeqLogZipThread-")).apply { allowCoreThreadTimeOut(true) }

        fun SeqLogWriter.writeString(id: Long, commandStr: String) {
            write(id, LogMessage.commandToByteBuffer(null, id, commandStr))
        }
    }

    private val setting = SeqLogSetting(rootPath, filePrefix)
    internal val reader = SeqLogDirectoryEntry(setting, fileSuffix, zipSuffix)

    private val _candidateFileList = mutableListOf<SeqLogFileEntry>()
    private val _logWriter: SeqLogFileWriterManager
    private val _cacheWriter: FaultToleranceCustomer<Any>

    @Volatile
    private var _stopZip = false
    private val _zipLock = ReentrantReadWriteLock()
    private val _lock = ReentrantReadWriteLock()

    init {
        val entries = reader.getEntries()
        _logWriter = getOrCreateWriter(entries, fileSuffix)
        // Plain log files other than the last entry are submitted in batches of zipFilesCount; a
        // smaller remainder stays as candidates for later splits.
        for (i in 0 until entries.size - 1) {
            if (entries[i] is SeqLogFileEntry) {
                val entry = entries[i]
                _candidateFileList.add(entry as SeqLogFileEntry)
                if (_candidateFileList.size >= zipFilesCount) {
                    zipFile(_candidateFileList.toTypedArray(),
                            SeqLogSetting.getFileName(filePrefix, _candidateFileList[0].start, _candidateFileList.last().end, zipSuffix), setting)
                    _candidateFileList.clear()
                }
            }
        }

        // Seeded with the next expected ID, end + 1.
        _cacheWriter = FaultToleranceCustomer(faultToleranceSize, _logWriter.end + 1) { id: Long, cmdData: Any ->
            if (getNeedSplit(_logWriter)) {
                dealZipThing()
            }
            _logWriter.write(id, cmdData)
        }
    }

    /**
     * With fileMaxNumber 1000, ends 999 and 1999 trigger a split before the next write, so a fresh
     * directory gets files covering 1..999, 1000..1999 and so on.
     */
    private fun getNeedSplit(splitEntry: SeqLogEntry) = splitEntry.end % fileMaxNumber == fileMaxNumber - 1

    private fun getOrCreateWriter(entries: Array<SeqLogEntry>, fileSuffix: String): SeqLogFileWriterManager {
        var curWriter: SeqLogFileWriterManager? = null
        var lastEntry: SeqLogEntry? = null
        if (entries.any()) {
            lastEntry = entries.last()
            // Reopened only if short of a full range: start 1000, end 1500 with fileMaxNumber 1000
            // gives 500 < 999.
            if (lastEntry is SeqLogFileEntry && (lastEntry.end - lastEntry.start) % fileMaxNumber < fileMaxNumber - 1) {
                curWriter = SeqLogFileWriterManager(rootPath, lastEntry.start, lastEntry.end, filePrefix, fileSuffix, lastEntry.path)
                entries[entries.lastIndex] = curWriter
                reader.resetEntries(entries)
            }
        }

        if (null == curWriter) {
            // Otherwise a new empty writer starts at end + 1 (start 1, end 0 in an empty
            // directory) and is appended.
            val end = lastEntry?.end ?: 0L
            curWriter = SeqLogFileWriterManager(rootPath, end + 1, end, filePrefix, fileSuffix)
            reader.resetEntries(entries + curWriter)
        }
        return curWriter!!
    }

    /**
     * Keeps the read lock from read until close, so entries are not swapped and zipped files not
     * deleted meanwhile; an unclosed reader blocks later splits and zips.
     */
    private class SeqLogReader(private val realReader: ISeqLogReader, private val lock: Lock) : ISeqLogReader {
        override fun hasNext(): Boolean = realReader.hasNext()

        override fun next(): String = realReader.next()
        override fun close() {
            realReader.close()
            lock.unlock()
        }
    }

    fun read(version: Long): ISeqLogReader {
        val readLock = _lock.readLock()
        readLock.lock()
        try {
            val reader = this.reader.read(version)
            return SeqLogReader(reader, readLock)
        } catch (ex: Exception) {
            readLock.unlock()
            throw ex
        }
    }

    fun write(id: Long, commandData: Any) {
        _cacheWriter.deal(id, commandData)
    }

    private fun dealZipThing() {
        if (_logWriter.end < _logWriter.start) return

        //写入logz阶段
        val addElem = _logWriter.splitFile()
        _candidateFileList.add(addElem)
        _lock.write {
            val oldEntries = reader.getEntries()
            // The old last slot, which held the writer, gets the finished file and the writer
            // moves after it.
            val newEntries = oldEntries + _logWriter
            newEntries[newEntries.size - 2] = addElem
            reader.resetEntries(newEntries)
        }

        if (_candidateFileList.size >= zipFilesCount) {
            //删除log文件、写入logz结果阶段
            zipFile(_candidateFileList.toTypedArray(),
                    SeqLogSetting.getFileName(filePrefix, _candidateFileList[0].start, _candidateFileList.last().end, zipSuffix), setting)
            // Clearing here is safe because zipFile received a copy of the list.
            _candidateFileList.clear()
        }

    }

    private fun zipFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting) {
        // _stopZip is rechecked when the task starts and under the zip read lock so queued tasks
        // quit after close; the read lock lets close wait for a running one.
        if (!_stopZip)
            threadPool.submit {
                if (_stopZip) return@submit
                _zipLock.readLock().lock()
                try {
                    if (_stopZip) return@submit

                    val addEntry = SeqLog7zEntry.create7zFile(source, target, setting)

                    _lock.write {
                        val oldEntries = reader.getEntries()
                        val newEntries = mutableListOf<SeqLogEntry>()
                        newEntries.addAll(oldEntries)
                        // Sources are replaced by the archive entry and re-sorted by start;
                        // deleting inside the write lock means no reader obtained through read
                        // still has them open, and a failed delete is only logged.
                        newEntries.removeAll(source)
                        newEntries.add(addEntry)
                        newEntries.sortBy { it.start }

                        reader.resetEntries(newEntries.toTypedArray())

                        source.forEach {
                            require(File(it.path).delete()) { "delete ${it.path} failed" }
                        }

                    }


                } catch (e: Exception) {
                    println("do ${source.contentToString()} zip to $target failed. ${e.message}")
                    e.printStackTrace()
                } finally {
                    _zipLock.readLock().unlock()
                }
            }
    }

    fun flush() {
        _cacheWriter.flush()
        _logWriter.flush()
    }

    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()
        // A file ending on a boundary is split now so it joins the zip candidates.
        if (getNeedSplit(_logWriter)) {
            dealZipThing()
        }
        _logWriter.close()

        _stopZip = true
        var locked = false
        try {
            // Waits up to 120 seconds for running zip tasks and releases at once; on timeout close
            // returns anyway.
            locked = _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        } finally {
            if (locked) _zipLock.writeLock().unlock()
        }
    }
}
