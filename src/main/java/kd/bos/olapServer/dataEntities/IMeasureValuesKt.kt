/*
 * True when every measure value is the undefined sentinel, compared by identity; a row with no
 * values yields true.
 */
@file:JvmName("IMeasureValuesKt")

package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.common.undefined

fun IMeasureValues.allValuesIsUndefined(): Boolean {
    if (this.count == 1)
        return this[0] === undefined

    return (0 ..< this.count).all { j -> this[j] === undefined }
}
