/*
 * Works like ReferenceMapIterator, but transform receives the source iterator itself, so it can
 * combine several of its properties. The result is cached per step and cleared at the end.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceMapIterator2<S : IIterator, R>(
    private val source: S,
    private val transform: (S) -> R
) : IReferenceIterator<R> {
    private var _current: R? = null

    override fun next(): Boolean {
        val result = source.next()
        _current = if (result) transform(source) else null
        return result
    }

    override val current: R
        get() = _current!!
}
