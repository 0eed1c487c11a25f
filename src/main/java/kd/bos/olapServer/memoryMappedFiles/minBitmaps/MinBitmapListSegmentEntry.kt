/*
 * Index list of segments with 8 bytes per item: an unsigned 2-byte segment index, then an int
 * position at byte 2 whose bit 31 is a flag that getPosition clears. Lookups treat the items as
 * sorted by segment index. getInnerIndex binary-searches them and caches the gap around the last
 * target, the same way MinArraySegment does. Setting shouldClearCache makes the next lookup
 * discard that cache.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong

/** 索引块项；A segment info entry;*/
class MinBitmapListSegmentEntry(metadata: ListMetadata) : MutableCanSetListLong(metadata) {

    //每项8字节：前2字节为段索引，自第2字节起的整数为段的起始物理位置，其最高位为标志位；
    override fun getMinSize(validCount: Int): Int {

        // Sizing rule: at least 500 items, and beyond that 2047 spare items; for example, 600
        // valid items need 2647.
        return if (validCount < 500) 500 else validCount + 2047
    }

    /** 返回指定段索引所在的索引内位置，同时更新缓存
     *  进行二分查找，
     * Return the inner index of the specified segment index in the segment info index; also update the cache;
     * */
    fun getInnerIndex(target: Int): Int {

        // A stale cache is discarded lazily here, at the request of whoever set shouldClearCache.
        if (shouldClearCache) {

            clearCache()
            shouldClearCache = false
        }

        //无缓存数据。
        if (_cachedRangeMin < 0) {

            return binarySearch(0, count - 1, target)
        } else { //有缓存数据。

            // A target inside the cached gap is absent, and a target equal to the gap end is at
            // the cached inner index. Otherwise only the side of the cache that can hold the
            // target is searched.
            return if (target >= _cachedRangeMin) {
                if (target < _cachedRangeMax) {
                    //位于缓存的空区间内，返回负的插入位置。
                    -(_cachedRangeInnerIndex + 1)
                } else if (target == _cachedRangeMax) {
                    _cachedRangeInnerIndex
                }else {
                    binarySearch(_cachedRangeInnerIndex + 1, count - 1, target)
                }
            } else {
                binarySearch(0, _cachedRangeInnerIndex - 1, target)
            }
        }
    }


    /** 从lo（含）到hi（含）的值进行二分查找
     *  Carry out binary search from lo (inclusive) to high (inclusive) values;*/
    private fun binarySearch(lo: Int, hi: Int, target: Int): Int {

        // Bisection runs while at least 9 items remain, and a linear scan finishes the search.
        var low = lo
        var high = hi

        _cachedRangeMin = target

        //区间较小时改为顺序查找
        while (low + 8 <= high) {

            //中序向下取整
            val mid = (low + high).ushr(1)
            //作为无符号整数转为整型。
            val middleValue = buffer.getShort(mid * 8L).toIntNoNegative()

            if (middleValue < target) {

                //更新low为中间值+1
                low = mid + 1
            } else if (middleValue <= target) {

                // Exact hit: the cached gap collapses to the target itself.
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = mid

                return mid
            } else {

                //更新high为中间值 -1
                high = mid - 1
            }
        }

        var x = low

        //查找索引x
        while (x <= high) {

            //作为无符号整数转为整型。
            val value = buffer.getShort(x * 8L).toIntNoNegative()

            if (value < target) {

                x++
            } else {

                //首个不小于target的值
                _cachedRangeMax = value

                if (value == target) {

                    _cachedRangeInnerIndex = x
                    return x
                }

                break
            }
        }

        if (x > high) {

            // The gap ends at the next item's segment index, or at Int.MAX_VALUE beyond the last
            // item.
            _cachedRangeMax = if (x < count) buffer.getShort(x * 8L).toIntNoNegative() else Int.MAX_VALUE
        }

        //未找到，记录插入位置
        _cachedRangeInnerIndex = x

        return -(x+1)
    }

    /** 最大段索引；
     *  Maximum segment index；*/
    val lastSegmentIndex: Int
        get() {

            // Returns -1 for an empty list; otherwise it returns the last item's segment index.
            return if(count > 0) buffer.getShort((count - 1) * 8L).toIntNoNegative() else -1
        }

    /** 通过段索引获取对应的段位置等信息；
    Get the location information of the corresponding segment through the segment index;*/
    fun getPosition(segmentIndex: Int): Int {

        val innerIndex = getInnerIndex(segmentIndex)

        // An absent segment yields the negative insertion result; a found one yields its position
        // with the flag bit cleared.
        return if (innerIndex < 0) innerIndex else buffer.getInt(innerIndex * 8L + 2).setFalse(31)
    }

    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1

    private var _cachedRangeInnerIndex = -1

    var shouldClearCache = false

    fun clearCache() {

        _cachedRangeMin = -1
        _cachedRangeMax = -1
        _cachedRangeInnerIndex = -1
    }
}
