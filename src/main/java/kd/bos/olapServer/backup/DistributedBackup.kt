/*
 * Fans each backup step out to every registered proxy, in registration order, so that a group of
 * items acts as one IBackupItem. Proxies must be registered before init. writeManifest and
 * writeContent walk the same list in the same order, so manifest entries and content blocks appear
 * in matching sequence.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.DataOutputStream

import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * 将各项备份操作依次分发给已注册代理的集合。
 */
open class DistributedBackup<T : IBackupItem> : IBackupItem, Iterable<T> {
    private val _proxy: MutableList<T> = mutableListOf()

    /**
     * Sum of the proxies' file counts; a group with no proxies reports 0.
     */
    override val fileCount: Int get() = _proxy.sumBy { it.fileCount }

    fun registerProxy(proxy: T) {
        _proxy.add(proxy)
    }

    override fun iterator(): Iterator<T> = _proxy.iterator()

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        _proxy.forEach { it.init(parallelTasks) }
    }

    override fun check(context: SelectorContext) {
        _proxy.forEach { it.check(context) }
    }

    override fun writeManifest(stream: DataOutputStream) {
        _proxy.forEach { it.writeManifest(stream) }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        _proxy.forEach { it.writeContent(encoder, stream) }
    }

    override fun close() {
        _proxy.forEach { it.close() }
    }
}
