/*
 * Base type for a log segment covering ids from start to end that can be read from a given
 * version.
 */
package kd.bos.olapServer.backup.sequenceLog

abstract class SeqLogEntry(protected val setting: SeqLogSetting) {
    abstract val start: Long
    abstract val end: Long

    abstract fun read(version: Long): ISeqLogReader
}
