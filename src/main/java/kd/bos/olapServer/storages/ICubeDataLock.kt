/*
 * Declares a cube data lock with closeable write and read locks.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

interface ICubeDataLock{

    val writeLock : Closeable
    val readLock : Closeable

    fun notHasWriter() : Boolean
}
