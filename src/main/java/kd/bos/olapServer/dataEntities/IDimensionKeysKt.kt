/*
 * Rejects key sets still holding a negative member index, reporting the first such dimension
 * index.
 */
@file:JvmName("IDimensionKeysKt")

package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

fun IDimensionKeys.verify() {
    for (index in 0 ..< this.count) {
        val key = this[index]
        if (key < 0) throw Res.getRuntimeException(Res.InputRowListException_1, index)
    }
}
