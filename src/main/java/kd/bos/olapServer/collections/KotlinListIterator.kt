/*
 * Adapts a List to a next()/current cursor, where next moves forward and reports whether an
 * element is there.
 */
package kd.bos.olapServer.collections

internal class KotlinListIterator<T>(private val source: List<T>): IReferenceIterator<T> {
    /**
     * Starting at -1 means the first next() moves to element 0.
     */
    private var index = -1

    override fun next(): Boolean {
        index++
        return index < source.size
    }

    override val current: T get() = source[index]
}
