/*
 * Complements a bitmap, mapping the empty and all-valid singletons onto each other directly
 * instead of wrapping them in ImmutableInvBitmap.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

fun IImmutableBitmap.inv(): IImmutableBitmap {
    return when (this) {
        is EmptyQueryBitmap -> AllValidQueryBitmap.default
        is AllValidQueryBitmap -> EmptyQueryBitmap.default
        else -> ImmutableInvBitmap(this)
    }
}
