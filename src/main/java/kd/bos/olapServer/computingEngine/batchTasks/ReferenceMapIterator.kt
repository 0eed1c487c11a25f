/*
 * Applies transform once per successful step and caches the result. When the source ends, the
 * cache is cleared, so reading current afterwards throws.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator

/**
 * 映射迭代器，映射一次迭代一次
 */
class ReferenceMapIterator<T, R>(
    private val source: IReferenceIterator<out T>,
    private val transform: (T) -> R
) : IReferenceIterator<R> {
    private var _current: R? = null

    override fun next(): Boolean {
        val result = source.next()
        // Transforming here rather than in the getter keeps repeated reads of current from calling
        // transform again.
        _current = if (result) transform(source.current) else null
        return result
    }

    override val current: R
        get() = _current!!
}
