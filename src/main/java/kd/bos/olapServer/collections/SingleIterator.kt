/*
 * Yields one fixed value: next returns true only on its first call, and current never changes.
 */
package kd.bos.olapServer.collections

class SingleIterator<T>(override val current: T) : IReferenceIterator<T> {

    private var end: Boolean = false
    override fun next(): Boolean {
        return if (end) false else {
            end = true
            true
        }
    }

}
