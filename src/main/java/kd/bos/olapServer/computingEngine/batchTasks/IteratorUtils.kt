/*
 * Extension helpers that chain lazy iterators: mapping between reference and int iterators,
 * flattening, and filtering. Each helper only wraps its receiver. No element is pulled until the
 * returned iterator's next is called.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator

fun <T, R> IReferenceIterator<out T>.map(transform: (T) -> R): IReferenceIterator<R> =
    ReferenceMapIterator(this, transform)

fun <T> IReferenceIterator<out T>.mapToInt(transform: (T) -> Int): IIntIterator = IntMapIterator(this, transform)

fun <R> IIntIterator.map(transform: (Int) -> R): IReferenceIterator<R> = Int2MapIterator(this, transform)

fun <TSource : IIterator, TTarget : IIterator> TSource.flat2(map: (TSource) -> TTarget)
        : FlatMapIterator<TSource, TTarget> = FlatMapIterator(this, map)

fun <TSource : IIterator, R> TSource.flat(transform: (TSource) -> IReferenceIterator<out R>): IReferenceIterator<R> =
    ReferenceFlatMapIterator(this, transform)

/**
 * The predicate receives the source iterator itself, not an element, so it can read any of that
 * iterator's properties.
 */
fun <TSource : IIterator> TSource.filter(predicate: (TSource) -> Boolean): IIterator =
    FilterIterator(this, predicate)
