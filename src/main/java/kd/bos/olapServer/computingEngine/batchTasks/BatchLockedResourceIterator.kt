/*
 * Fills the cache by pulling items from a source while holding the source's monitor, so iterators
 * that share one source each take disjoint batches; map turns the source's current position into
 * an item.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

/**
 * 分批读取数据源，每批读取时对数据源加同步锁，允许多个迭代器共享同一个数据源。
 *
 */
internal class BatchLockedResourceIterator<TOut, T : TOut, TSource : IIterator>(
    private val source: TSource,
    cacheArray: Array<T>,
    private val map: (TSource) -> T
) : AbstractBatchLockedResourceIterator<TOut, T>(cacheArray) {

    override fun load(array: Array<T>, size: Int):Int {
        synchronized(source) {

            var index = 0
            while (index < size && source.next()) {
                array[index++] = map(source)
            }

            return index
        }
    }

}
