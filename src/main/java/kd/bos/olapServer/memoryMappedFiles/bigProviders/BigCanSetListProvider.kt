/*
 * Opens each container as a list backed by two files, an index file and a heap file with the same
 * number. It returns an immutable view when read-only and a mutable one otherwise. Copies are made
 * only through clone2, which clones every container, uses the cloned last container's count to
 * decide whether to take the container count from disk, and wraps the result in a new provider;
 * clone with a count is not supported.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IEncoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IMutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableListAny
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListAny
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte
import kd.bos.olapServer.query.EmptyImmutableList

class BigCanSetListProvider<TContainer : IImmutableList<*>> :AbstractBigListProvider<TContainer> {
    internal constructor(files: BigCanSetListFileProvider,isReadOnly:Boolean):super(files,isReadOnly) {

    }

    private constructor(cloneObj: AbstractBigListProvider<TContainer>,  newContainers: Array<Any>)
            :super(cloneObj, newContainers) {

    }

   /**
    * A ByteBufferResource reports existence directly; any other resource counts as present when
    * its length is nonzero.
    */
   private fun resourceExist(res: IByteBufferResource):Boolean {
        return if (res is ByteBufferResource) res.exists() else res.length != 0L
    }

    override fun getOrAddContainerCore(containerIndex: Int): TContainer {
        val listBufferResource = createResource(containerIndex)
        val headBufferResource = createResource(containerIndex, "heap")
        // In read-only mode a missing index file yields the shared empty list instead of an opened
        // one.
        if (isReadOnly() && !resourceExist(listBufferResource))
            return EmptyImmutableList.default as TContainer

        val listMetadata = ListMetadata(listBufferResource)
        val heapMetadata = HeapByteMetadata(headBufferResource)
        val list = MutableCanSetListAny.MutableCanSetListInt(listMetadata)
        val encoding = Encoding()

        val list1 :IImmutableList<*>;
        if (isReadOnly()) {
            val heapByte = ImmutableHeapByte(heapMetadata)
            list1 = ImmutableListAny(list, heapByte, encoding)
        }
            else {
            val heapByte = MutableHeapByte(heapMetadata)
            list1 = MutableCanSetListAny(list, heapByte, encoding);
        }
        return list1 as TContainer
    }

    override internal fun clone(newContainerCount: Int): BigCanSetListProvider<TContainer> {
        throw NotSupportedException()
    }

    fun clone2(containerMaxSize:Int): BigCanSetListProvider<TContainer> {

        val oldLastContainer:IImmutableList<*> = lastContainer
        val oldContainerCount = containerCount;
        val lastContainer = safeClone(this, oldContainerCount - 1)
        val newLastCount = lastContainer.count
        // A full last container (count at least containerMaxSize) makes the count come from disk
        // as the first missing index at or after the old count; otherwise it stays. E.g. with max
        // 1000, 3 containers and the last holding 1000, the result is 3 unless index3.yxw already
        // exists.
        val newContainerCount = if (newLastCount >= containerMaxSize) fileProvider.getNextContainerCount(oldContainerCount)
        else oldContainerCount
        // With a single container whose clone is the very same object, nothing would change, so
        // this provider itself is returned.
        if (newContainerCount == 1 && oldLastContainer === lastContainer)
            return this;

        val newContainers = Array<Any>(newContainerCount) {
            when {
                // Unlike the base copy constructor, earlier containers are cloned too rather than
                // shared.
                it < oldContainerCount - 1 -> safeClone(this,it)
                it == oldContainerCount - 1 ->  lastContainer
                else -> getOrAddContainerCore(it)
            }
        }
        return BigCanSetListProvider(this, newContainers);
    }
}
