/*
 * Gives computing workspaces a temporary cube storage backed by a cached byte-buffer provider over
 * the given pool, plus a registry of per-thread resources. Subclasses build each resource in
 * createThreadResource, callers obtain it through createComputingResource so it joins a concurrent
 * queue, and close closes every queued resource.
 */
package kd.bos.olapServer.computingEngine

import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

abstract class AbstractComputingWorkspace<TResource: Closeable>(
    cube: Cube,
    resourcePool: ByteBufferResourcePool
): Closeable {
    protected val bufferProvider = CachedByteBufferProvider(resourcePool)
    val tempCubeStorage = TempCubeStorage(cube, bufferProvider)
    private val _resources = ConcurrentLinkedQueue<TResource>()
    private var _isClosed = false

    fun createComputingResource(): TResource {
        val res = createThreadResource()
        _resources.offer(res)
        return res
    }

    protected abstract fun createThreadResource(): TResource

    val loadedResources: Iterator<TResource>
        get() = _resources.iterator()

    protected val resourceCount: Int
        get() = _resources.size

    val isClosed: Boolean
        get() = _isClosed

    override fun close() {
        // Only the first close call closes the resources; later calls do nothing.
        if (!_isClosed) {
            for (elem in _resources) {
                elem.close()
            }
            _isClosed = true
        }
    }
}
