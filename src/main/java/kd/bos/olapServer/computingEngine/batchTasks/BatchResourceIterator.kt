/*
 * Loads batches from a source without locking. Either a caller-supplied loadFunc fills the array
 * itself and returns the count, or map is applied once per step of the source. Each constructor
 * sets exactly one of the two.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

/**
 * 数据源 必须保证分批读取的安全性（比如外部同步锁或线程独享）。
 *
 */
class BatchResourceIterator<TOut, T : TOut, TSource : IIterator> : AbstractBatchLockedResourceIterator<TOut, T> {
    private val source: TSource
    private val map: ((TSource) -> T)?
    private val loadFunc: ((TSource, Array<T>, Int) -> Int)?

    constructor(source: TSource, cacheArray: Array<T>, map: (TSource) -> T) : super(cacheArray) {
        this.loadFunc = null
        this.source = source
        this.map = map
    }

    constructor(source: TSource, cacheArray: Array<T>, loadFunc: (TSource, Array<T>, Int) -> Int) : super(cacheArray) {
        this.loadFunc = loadFunc
        this.source = source
        this.map = null
    }

    override fun load(array: Array<T>, size: Int): Int {
        val loadf = this.loadFunc
        // When loadFunc is set it takes precedence; it must fill at most size slots and return how
        // many it filled.
        if (loadf != null) {
            return loadf(source, array, size)
        }
        val mapf = this.map
        if (mapf != null) {

            var index = 0
            // Stops at size or when the source runs out, so the count returned can be smaller than
            // size.
            while (index < size && source.next()) {
                array[index++] = mapf(source)
            }

            return index
        }

        throw RuntimeException()
    }

}
