/*
 * Extension helpers that combine two bitmaps or two index scanners into one composite OR or AND
 * object. A value-iterator helper pairs a bitmap with an iterator over an integer range.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IIndexValueIterator

/**
 * Each call wraps only its two operands, so a chain such as a.or(b).or(c) nests composites.
 */
inline fun IImmutableBitmap.or(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableOrBitmap(arrayOf(this, other))
}

inline fun IImmutableBitmap.and(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableAndBitmap(arrayOf(this, other))
}

inline fun IImmutableBitmap.getValidValues(range: IntRange): IIndexValueIterator {
    return ValidValueIterator(this, range.iterator())
}

inline fun IIndexScanner.or(other: IIndexScanner): IIndexScanner {
    return OrIndexScanner(arrayOf(this, other))
}

inline fun IIndexScanner.and(other: IIndexScanner): IIndexScanner {
    return AndIndexScanner(arrayOf(this, other))
}
