/*
 * Keeps a counter that each updateChangeVersion call increments and returns; from the default 0,
 * the first call returns 1.
 */
package kd.bos.olapServer.storages

class ChangeVersionManager(private var _changeVersion: Long = 0) {
    fun updateChangeVersion(): Long {
        ++this._changeVersion
        return this._changeVersion
    }

    val changeVersion: Long
        get() = this._changeVersion
}
