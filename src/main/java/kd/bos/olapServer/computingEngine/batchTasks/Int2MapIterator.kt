/*
 * Adapts an int iterator to a reference iterator. transform is not cached: it runs again on every
 * read of current.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.collections.IReferenceIterator

class Int2MapIterator<R>(private val source: IIntIterator, private val transform: (Int) -> R) :
    IReferenceIterator<R> {
    override fun next(): Boolean = source.next()

    override val current: R get() = transform(source.current)
}
