/*
 * Skips source elements until the predicate accepts one and remembers that element as current.
 * Reading current before any match throws.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceFilterIterator<T>(
    val source: IReferenceIterator<T>,
    private val predicate: (T) -> Boolean
) : IReferenceIterator<T> {
    private var _current: T? = null
    override val current: T
        get() = _current!!

    override fun next(): Boolean {
        while (source.next()) {
            val c = source.current
            if (predicate(c)) {
                _current = c
                return true
            }
        }
        // A failed call leaves _current unchanged, so current still returns the last match.
        return false
    }
}
