/*
 * Adapts a Kotlin IntIterator to IIntIterator by wrapping it in a KotlinIntIterator.
 */
@file:JvmName("IIntIteratorKt")

package kd.bos.olapServer.collections

fun IntIterator.toIntIterator(): IIntIterator
{
    return KotlinIntIterator(this)
}
