/*
 * Iterates a data source in batches through one reused cache array: next hands out buffered items
 * and, once they run out, calls the subclass's load to refill the array from index 0. The
 * requested batch size grows 4, 8, 16 and so on up to the array length, so the first reads stay
 * small.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

/**
 * 实现了对数据源的分批读取（数据源必须支持 集合[next]操作）。
 *
 * @property cacheArray 分批读取时使用的缓存数组，不能为空
 */
abstract class AbstractBatchLockedResourceIterator<TOut, T : TOut>(private val cacheArray: Array<T>) :
    IReferenceIterator<TOut> {

    private var _current: T
    private var _size = 0
    private var _index = 0

    // 每次读取的数量，从 2 开始逐次翻倍，直到缓存数组的长度
    private var _loadSize = 2

    init {
        // The array must hold at least one slot, because _current starts out holding cacheArray[0]
        // until the first successful next.
        require(cacheArray.isNotEmpty())
        _current = cacheArray[0]
    }

    /**
     * 从数据源读入数据，填入 [array] 数组，注意不能超过 [size].
     * 返回 实际读入的数量.
     * @param array Array<T>
     * @param size Int
     */
    protected abstract fun load(array: Array<T>, size: Int): Int

    private fun loadArray(): Array<T> {
        var loadSize = _loadSize
        // For an array of length 10, the loads request 4, then 8, then 10 from the third load on,
        // because 16 is capped.
        if (loadSize < cacheArray.size) {
            loadSize *= 2
            _loadSize = loadSize
        }

        if (loadSize > cacheArray.size) {
            loadSize = cacheArray.size
        }

        _size = load(cacheArray, loadSize)

        _index = 0

        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            // A load that returns 0 ends the iteration, and each later call to next tries load
            // again.
            if (_size == 0) {
                return false
            }
        }
        _current = array[_index]
        ++_index
        return true
    }

    override val current: TOut
        get() = _current

}
