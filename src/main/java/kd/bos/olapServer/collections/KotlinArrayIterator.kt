/*
 * Adapts an array to a next()/current cursor, where next moves forward and reports whether an
 * element is there.
 */
package kd.bos.olapServer.collections

internal class KotlinArrayIterator<T>(private val source: Array<T>):IReferenceIterator<T> {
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
