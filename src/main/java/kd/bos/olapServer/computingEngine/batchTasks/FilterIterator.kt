/*
 * Moves a wrapped iterator past the elements that the predicate rejects. The predicate reads the
 * source's current position, and next() returns false once the source runs out.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

class FilterIterator<TSource : IIterator>(source: TSource, predicate: (TSource) -> Boolean) : IIterator {
    private val _source: TSource = source
    private val _predicate = predicate

    override fun next(): Boolean {
        while (_source.next()) {
            if (_predicate(_source))
                return true
        }
        return false
    }

    fun getSource() = _source
}
