/*
 * Hands out consecutive ranges of segmentLength indexes below count to concurrent callers through
 * a shared atomic counter, returning Range.empty once the indexes are used up.
 */
package kd.bos.olapServer.query

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.collections.Range

class IntSpliterator(val count: Int, val segmentLength:Int = defaultSegmentLength) {
    private val _usedCount: AtomicInteger = AtomicInteger()

    init {
        require(count >= 0)
        require(segmentLength > 0)
    }

    fun nextRange(): Range {
        // The atomic add reserves a segment without locking; the counter keeps growing past count
        // on later calls.
        val end = _usedCount.addAndGet(segmentLength)
        val start = end - segmentLength
        return if (start >= count) {
            Range.empty
        } else if (end <= count && end >= 0) {
            //start 和 end在不溢出情况下才可以认为是有效的一段
            Range(start, segmentLength)
        } else {
            if (start < 0) {
                Range.empty
            } else {
                //这里只有两种情况:
                //1.end 溢出变负数
                //2.end>count
                Range(start, count - start)
            }
        }
    }

    companion object {
        /**
         * Mutable and read by every instance built without an explicit length.
         */
        var defaultSegmentLength = 4096
    }
}
