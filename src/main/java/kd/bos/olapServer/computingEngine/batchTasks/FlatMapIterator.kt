/*
 * Flattens a source iterator: transform turns each source element into an inner iterator, and
 * next() walks that inner iterator before it loads the next source element.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator

open class FlatMapIterator<TSource : IIterator, TTarget : IIterator>(source: TSource, transform: (TSource) -> TTarget)
    : IIterator {
    val source = source
    private val _transform = transform
    private var _state = States.ShouldLoadData
    private var _target: TTarget? = null

    private enum class States {
        Next, ShouldLoadData, End
    }

    override fun next(): Boolean {
        do {
            // In state Next the current inner iterator is drained; when it is exhausted, the state
            // switches back to loading.
            if (_state == States.Next) {
                if (getTarget().next())
                    return true

                _state = States.ShouldLoadData
            }

            // An empty inner iterator just loops again, and a drained source sets End. From then
            // on, every call falls through the loop and returns false.
            if (_state == States.ShouldLoadData) {
                if (source.next()) {
                    _target = _transform(source)
                    if (_target != null)
                        _state = States.Next
                } else {
                    _state = States.End
                }
            }
        } while (_state != States.End);
        return false
    }

    /**
     * Throws if called before any source element has been transformed.
     */
    fun getTarget() = _target!!
}
