/*
 * Makes every list checked through one context share a single row count, and runs creation blocks
 * that close their registered resources on failure.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.storages.CubeResourcePool
import kd.bos.olapServer.tools.Res

class SelectorContext(val cubeResourcePool: CubeResourcePool? = null) {

    /**
     * -1 means nothing has been checked yet. The first check stores its count, even 0.
     */
    private var _rowCount = -1

    fun checkRowCount(actualRowCount: Int, path: String) {
        if (_rowCount < 0) {
            _rowCount = actualRowCount
        } else if (actualRowCount != _rowCount) {
            // Example: a first list of 1000 rows followed by one of 999 throws with the path, 999
            // and 1000.
            throw Res.getRuntimeException(Res.CubeStorageBasicException_1, path, actualRowCount, _rowCount)
        }
    }

    val rowCount: Int
        get() = _rowCount

    // Resources registered by the block are closed only when the block fails.
    inline fun <T> create(block: ManagedResourceList.() -> T): T {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return block(resources)
        } catch (ex: Exception) {
            for (res in list) {
                res.close()
            }
            throw ex
        }
    }
}
