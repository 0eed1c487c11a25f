@file:JvmName("IImmutableCollectionKt")

package kd.bos.olapServer.collections.objectModel

/**
 * to array
 */
inline fun <reified E> IImmutableCollection<out E>.toTypedArray(): Array<E> = Array<E>(count) { this[it] }
