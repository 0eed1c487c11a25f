/*
 * Runs body inside use on readLock, which is closed whether body returns or throws.
 */
@file:JvmName("ICubeDataLockKt")

package kd.bos.olapServer.storages

inline fun <T> ICubeDataLock.enterQuery(body: () -> T): T {
    return this.readLock.use {
        body()
    }
}
