/*
 * Counts the jobs using a shared task and closes the task when the last one leaves. The first exit
 * also marks the task as having no more data, so no new job can enter after it.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

open class ConcurrentTask : Closeable{

    val isNotMoreData: Boolean
        get() {
            return _isNotMoreData
        }

    @Volatile
    private var _isNotMoreData: Boolean = false

    val isClosed: Boolean
        get() {
            return _isClosed
        }

    @Volatile
    private var _isClosed: Boolean = false

    val userCount: Int
        get() {
            return _userCount
        }

    @Volatile
    private var _userCount: Int = 0

    fun tryEnter(): Boolean {
        return tryEnterCore()
    }

    @Synchronized
    private fun tryEnterCore(): Boolean {
        // Example: two jobs enter (count 2); one exits and sets the no-more-data flag, so this
        // returns false from then on; the second exit brings the count to 0 and closes the task.
        if (this.isClosed || this.isNotMoreData) return false

        ++_userCount
        return true
    }

    fun exit() {
        val needCloseSharedRes = existCore()
        if (needCloseSharedRes) {
            close()
        }
    }

    @Synchronized
    private fun existCore(): Boolean {
        _isNotMoreData = true
        --_userCount

        return _userCount == 0
    }

    override fun close() {
        // closeCore lets only the first call run closeSharedRes.
        if (closeCore()) {
            closeSharedRes()
        }
    }

    protected open fun closeSharedRes() {
    }

    @Synchronized
    private fun closeCore(): Boolean {
        if (!_isClosed) {
            _isClosed = true
            return true
        }
        return false
    }
}
