/*
 * Adapts a Kotlin Iterator to a next()/current cursor.
 */
package kd.bos.olapServer.collections

internal class KotlinIterator<T>(private val source: Iterator<T>): IReferenceIterator<T> {
    private var _current:T? = null

    /**
     * Throws NullPointerException while _current is null, as it is before the first successful
     * next().
     */
    override val current: T get() = _current!!

    override fun next(): Boolean {
        val result = source.hasNext()
        if (result)
            _current = source.next()
        return result
    }
}
