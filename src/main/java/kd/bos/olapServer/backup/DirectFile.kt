/*
 * Declares DirectFile as a BackupFile subclass with no members of its own.
 */
package kd.bos.olapServer.backup

class DirectFile() : BackupFile()
