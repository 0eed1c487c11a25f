package kd.bos.olapServer.backup

/**
 * A piece of backup work that an item queues in init for the caller to run.
 */
typealias BackupTask = () -> Unit
