/*
 * Combines child sequence log entries into one entry that spans from the first child's start to
 * the last child's end, and reads across them as a single stream. Subclasses supply the children
 * through getEntriesCore, and getEntries caches them sorted by start. read picks the children that
 * matter for a version and chains their readers in order through JoinReader.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import kd.bos.olapServer.tools.Res

abstract class SeqLogContainerEntry<T : SeqLogEntry>(setting: SeqLogSetting) : SeqLogEntry(setting) {
    private var _entries: Array<T>? = null

    // Loaded once on first use and kept sorted by start.
    fun getEntries(): Array<T> {
        val cur = _entries
        if (cur != null) return cur

        val entries = getEntriesCore()
        if (entries.size > 1) {
            // The cached array is sorted in place, so start and end can take the first and last
            // element as the range bounds.
            entries.sortBy { it.start }
        }
        return entries.also { _entries = it }
    }

    fun resetEntries(newEntries: Array<T>) {
        // The replacement is stored as given, without sorting, so callers must pass it already
        // ordered by start.
        _entries = newEntries
    }

    override val start: Long
        get() = getEntries().let { if (it.isEmpty()) 0L else it[0].start }

    override val end: Long
        get() = getEntries().let { if (it.isEmpty()) 0L else it.last().end }

    protected abstract fun getEntriesCore(): Array<T>

    // Keeps entries that start at or after version, or that contain it.
    final override fun read(version: Long): ISeqLogReader {
        // Example: children [1,10], [11,20] and [21,30] with version 15 keep the second and third;
        // the first is dropped because 15 is not in 1..10.
        val filtered = getEntries().filter { e: T ->
            e.start >= version || version in e.start..e.end
        }.map { seqLogEntry: T ->
            seqLogEntry.read(version)
        }

        return JoinReader(filtered)
    }

    private class JoinReader(readers: List<ISeqLogReader>) : ISeqLogReader {
        private val readers: List<ISeqLogReader>
        private var index: Int
        private var curReader: ISeqLogReader?

        override fun hasNext(): Boolean {
            val cur = curReader ?: return false
            if (cur.hasNext()) return true

            // Moves to the next reader and checks again, so exhausted or empty readers are passed
            // over; returns false after the last one.
            curReader = if (index < readers.size - 1) readers[++index] else null
            return hasNext()
        }

        override fun next(): String {
            val cur = curReader
            if (cur != null) return cur.next()
            // Reached when every reader is used up or the list was empty.
            throw Res.getRuntimeException(Res.CommonException_9)
        }

        override fun close() {
            // Every reader is visited, whatever the current position; only those implementing
            // Closeable are closed.
            for (o in readers) {
                if (o is Closeable) {
                    o.close()
                }
            }
        }

        init {
            this.readers = readers
            index = 0
            curReader = if (readers.isNotEmpty()) readers[index] else null
        }
    }

}
