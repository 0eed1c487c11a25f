/*
 * Wraps another backup item so that only its preparation step, init, runs under the cube's data
 * read lock, while every other member forwards unchanged to the wrapped item.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.DataOutputStream

import kd.bos.olapServer.storages.ICubeDataLock
import kd.bos.olapServer.storages.selectors.SelectorContext

internal class QueryLockBackupItem(private val real: IBackupItem, private val dataLock: ICubeDataLock) : IBackupItem {
    override val fileCount: Int
        get() = real.fileCount

    override fun check(context: SelectorContext) {
        real.check(context)
    }

    override fun writeManifest(stream: DataOutputStream) {
        real.writeManifest(stream)
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        real.writeContent(encoder, stream)
    }

    override fun close() {
        real.close()
    }

    /**
     * The read lock is held only while real.init runs, and the use block releases it even if init
     * throws.
     */
    override fun init(parallelTasks: MutableList<() -> Unit>) {
        this.dataLock.readLock.use {
            this.real.init(parallelTasks)
        }
    }
}
