/*
 * Declares a metadata lock that runs bodies under read or write access and also exposes closeable
 * locks.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

interface ICubeMetadataLock {
    fun <T> enterWrite(updateBody: () -> T): T

    fun <T> enterRead(readBody: () -> T): T

    val writeLock: Closeable

    val readLock: Closeable

    fun hasHolder(): Boolean
}
