/*
 * Iterates sequence-log entries as strings and must be closed after use.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable

interface ISeqLogReader : Iterator<String>, Closeable
