/*
 * Keeps one container per numbered file in an array, opening each through the subclass's
 * getOrAddContainerCore, and caches the first and last containers. The public constructor sizes
 * the array from the files found on disk, while the protected ones build a copy from an existing
 * provider by sharing or cloning its containers. getOrAddContainer grows the array on demand, and
 * close and force are passed to every container that supports them.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import java.io.Closeable

import kd.bos.olapServer.collections.IBigListProvider
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

abstract class AbstractBigListProvider<TContainer : Any> : IBigListProvider<TContainer>, IDataContainer {
    private val _files:AbstractBigListFileProvider
    private val _bufferProvider:IByteBufferProvider
    private val _isReadOnly:Boolean
    private var _containers: Array<Any>
    private var _containerCount:Int
    private val _firstContainer:TContainer
    private var _lastContainer:TContainer
    private var _lastContainerIndex:Int

    /**
     * The fields that createResource reads must be set before the array is filled, because
     * getOrAddContainerCore already runs here during construction.
     */
    constructor(files: AbstractBigListFileProvider,isReadOnly:Boolean) {
        _files = files
        _bufferProvider = files.bufferProvider
        _isReadOnly = isReadOnly
        _containerCount = files.containerCount
        // With no files, a writable provider still opens container 0, which creates its file, so
        // the cached file count is cleared to be probed again; a read-only provider is rejected
        // instead.
        if (_containerCount == 0) {
            if (isReadOnly)
                throw NotSupportedException()
            _containerCount = 1
            files.clearCache()
        }
        _containers = Array(_containerCount) {getOrAddContainerCore(it)}
        _firstContainer = getContainer(0)
        _lastContainerIndex = _containerCount - 1
        _lastContainer = getContainer(_lastContainerIndex)
    }


    /**
     * A negative newContainerCount takes the count from disk as the first missing file index at or
     * after the source's count, e.g. 3 when the source has 3 containers and file index 3 does not
     * exist.
     */
    protected constructor(cloneObj: AbstractBigListProvider<TContainer>, newContainerCount:Int = -1){
        _files = cloneObj._files
        _bufferProvider = cloneObj._bufferProvider
        _isReadOnly = cloneObj._isReadOnly
        _containerCount =
            if (newContainerCount < 0)
                _files.getNextContainerCount(cloneObj._containerCount)
            else newContainerCount

        // Earlier containers are shared, the last one is cloned, any further ones are created.
        _containers = Array(_containerCount) {
            when {
                it < cloneObj._containerCount - 1 ->  cloneObj.getContainer(it)
                it == cloneObj._containerCount - 1 -> safeClone(cloneObj, it)
                else -> getOrAddContainerCore(it)
            }
        }
       _firstContainer = getContainer(0)
       _lastContainerIndex =  _containerCount - 1
       _lastContainer = getContainer(_lastContainerIndex)
    }


    /**
     * Uses the given array as is; it must hold at least one container, since the first and last
     * containers are read from it.
     */
    protected constructor(cloneObj: AbstractBigListProvider<TContainer>,newContainers: Array<Any> ){
        _files = cloneObj._files
        _bufferProvider = cloneObj._bufferProvider
        _isReadOnly = cloneObj._isReadOnly
        _containerCount = newContainers.size

        _containers = newContainers
        _firstContainer = getContainer(0)
        _lastContainerIndex = _containerCount - 1
        _lastContainer = getContainer(_lastContainerIndex)
    }
   final override fun getContainer(containerIndex:Int):TContainer {
       return  _containers[containerIndex] as TContainer
   }

    /**
     * A container that is not ICloneable is closed in the source and reopened from its file, so
     * the source must not use that container afterwards.
     */
    protected fun safeClone(cloneObj: AbstractBigListProvider<TContainer>,containerIndex:Int) :TContainer{
        val oldContainer = cloneObj.getContainer(containerIndex)
        return if (oldContainer is ICloneable<*>) {
            oldContainer.clone()
        } else {
            (oldContainer as? Closeable)?.close()
            getOrAddContainerCore(containerIndex)
        } as TContainer
    }

    protected abstract fun getOrAddContainerCore(containerIndex: Int):TContainer


    /**
     * The file is opened or created through the buffer provider, read-only whenever this provider
     * is.
     */
    protected fun createResource(containerIndex: Int):IByteBufferResource {
        return _bufferProvider.getOrCreate(
            _files.getPath(containerIndex, _files.getFileName(), _files.getFileExt()), _isReadOnly)
    }


    protected fun createResource(containerIndex: Int, fileName:String):IByteBufferResource {
        return _bufferProvider.getOrCreate(
            _files.getPath(containerIndex, fileName, _files.getFileExt()), _isReadOnly)
    }

    protected fun createResource(containerIndex: Int, fileName:String,fileExt:String):IByteBufferResource {
        return _bufferProvider.getOrCreate(
            _files.getPath(containerIndex, fileName, fileExt), _isReadOnly)
    }


    /**
     * An index past the end extends the array up to containerIndex, opening every missing
     * container in order: with 2 containers and index 4, indexes 2, 3 and 4 are created and 4
     * becomes the last. The file count cache is cleared because new files may now exist. The first
     * container never changes here.
     */
    override fun getOrAddContainer(containerIndex: Int): TContainer {
    if (containerIndex == _lastContainerIndex)
    return _lastContainer
    if (containerIndex in 0 until _containerCount)
        return getContainer(containerIndex)
        val newContainers = _containers.copyOf(containerIndex + 1)
        for (index in _containerCount..containerIndex) {
            newContainers[index] = getOrAddContainerCore(index)
        }
        _files.clearCache()
        _containers = newContainers.requireNoNulls();
        _containerCount = newContainers.size;
        _lastContainerIndex = _containerCount - 1
        _lastContainer = getContainer(_lastContainerIndex);
        return _lastContainer;
    }

    override val firstContainer: TContainer
        get() = _firstContainer

    override val lastContainer: TContainer
        get() = _lastContainer

    override val containerCount: Int
        get() = _containerCount

    fun isReadOnly(): Boolean {
        return _isReadOnly
    }
    protected val fileProvider:AbstractBigListFileProvider
        get() = _files


    override fun close() {
        for (i in _containers) {
            (i as? Closeable)?.close()
        }
    }

    override fun force() {
        for (i in _containers) {
            (i as? IDataContainer)?.force()
        }
    }

    override fun toString(): String {
        return _files.getPath(0)
    }

   internal abstract fun clone(newContainerCount: Int):AbstractBigListProvider<TContainer>
}
