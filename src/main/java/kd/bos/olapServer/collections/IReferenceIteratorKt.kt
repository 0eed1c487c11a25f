/*
 * Adapts Kotlin Iterator, Array and List sources to IReferenceIterator, each through its own
 * wrapper class: KotlinIterator, KotlinArrayIterator or KotlinListIterator.
 */
@file:JvmName("IReferenceIteratorKt")

package kd.bos.olapServer.collections

fun <T> Iterator<T>.toReferenceIterator(): IReferenceIterator<T>
{
    return KotlinIterator(this)
}

fun <T> Array<T>.toReferenceIterator(): IReferenceIterator<T>
{
    return KotlinArrayIterator(this)
}

fun <T> List<T>.toReferenceIterator(): IReferenceIterator<T>
{
    return KotlinListIterator(this)
}
