/*
 * A reified clone extension that calls ICloneable.clone; it throws NotSupportedException when the
 * receiver is not ICloneable or the clone is not a T.
 */
@file:JvmName("ICloneableKt")

package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

inline fun <reified T : Any> T.clone() : T
{
    val obj = (this as? ICloneable<*>)?:throw NotSupportedException("$this not support ICloneable.")
    return (obj.clone() as? T) ?:throw NotSupportedException("$this clone() not override.")
}
