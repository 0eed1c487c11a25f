/*
 * Flattening iterator whose inner iterators are reference iterators. current is read from the
 * inner iterator that FlatMapIterator is presently on.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

class ReferenceFlatMapIterator<TSource : IIterator, R>(
    source: TSource, transform: (TSource) -> IReferenceIterator<out R>
) : FlatMapIterator<TSource, IReferenceIterator<out R>>(source, transform), IReferenceIterator<R> {
    /**
     * Reading before the first inner element throws.
     */
    override val current: R get() = getTarget().current
}
